/*
 * Adds one fuel name to a shared set of selected fuels if it is absent, or removes it if present.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

/**
 * Класс для переключения состояния топлива
 */
class ToggleFuelAction(
    private val fuel: String,
    private val selectedFuels: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set instead of mutating the old one.
        selectedFuels.value = if (selectedFuels.value.contains(fuel)) {
            selectedFuels.value - fuel
        } else {
            selectedFuels.value + fuel
        }
    }
}
