/*
 * Inverts the shared Compose boolean state each time the callback runs.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

internal class SettingsExpandedToggle(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
    }

}
