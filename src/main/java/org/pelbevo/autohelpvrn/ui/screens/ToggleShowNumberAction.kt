/*
 * Click action that flips the showNumber flag by writing back its negated current value.
 */
package org.pelbevo.autohelpvrn.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleShowNumberAction(
    private val showNumber: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = writeShowNumber(showNumber, !readShowNumber(showNumber))
}
