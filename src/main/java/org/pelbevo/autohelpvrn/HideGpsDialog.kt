/*
 * Callback object that, when invoked, asks TalkScreenLambdas to set the held GPS-dialog state to
 * false.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class HideGpsDialog(
    private val showGpsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = TalkScreenLambdas.setShowGpsDialog(showGpsDialogState, false)
}
