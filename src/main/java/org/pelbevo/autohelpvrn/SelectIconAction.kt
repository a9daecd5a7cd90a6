/*
 * A no-argument callback that writes one icon type into shared selection state.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

/**
 * Класс для выбора иконки
 */
class SelectIconAction(
    private val isLoading: Boolean,
    private val iconType: IconTypeInfo,
    private val selectedIcon: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // While loading, the call is ignored and the previous selection stays.
        if (!isLoading) {
            selectedIcon.value = iconType.type
        }
    }
}
