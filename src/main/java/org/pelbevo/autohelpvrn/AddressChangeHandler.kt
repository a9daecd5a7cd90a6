/*
 * Callback that writes each incoming string into the held address state.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class AddressChangeHandler(
    private val address: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        address.value = it
    }
}
