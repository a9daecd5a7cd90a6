/*
 * Callback that writes each incoming string into the held phone state.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class PhoneChangeHandler(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        phone.value = it
    }
}
