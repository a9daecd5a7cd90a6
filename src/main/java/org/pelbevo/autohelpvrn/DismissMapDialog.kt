/*
 * Callable that closes the map dialog by setting its shared flag false.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class DismissMapDialog(
    private val showMapDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMapDialog.value = false
    }
}
