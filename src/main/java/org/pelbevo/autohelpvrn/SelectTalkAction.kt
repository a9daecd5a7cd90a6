/*
 * Callback that hands the chosen talk to TalkScreenLambdas.setSelectedTalk along with the held
 * selection state.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class SelectTalkAction(
    private val selectedTalkState: MutableState<TalkItem?>
) : (TalkItem) -> Unit {
    override fun invoke(talk: TalkItem) = TalkScreenLambdas.setSelectedTalk(selectedTalkState, talk)
}
