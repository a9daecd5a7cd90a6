/*
 * Callback that writes each incoming string into the held description state.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class DescriptionChangeHandler(
    private val description: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        description.value = it
    }
}
