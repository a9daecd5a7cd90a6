/*
 * Sends a "down" vote for one talk with the freshly refreshed local location, then starts a
 * talk-list reload and clears the current selection. The voting flag brackets the request, and the
 * vote message shows either the server's text or a friendly error.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoteDownTalkLocalLauncher(
    private val scope: CoroutineScope,
    private val talk: TalkItem,
    private val deviceId: String,
    private val isVotingState: MutableState<Boolean>,
    private val localLocationState: MutableState<Pair<Double, Double>?>,
    private val voteMessageState: MutableState<String>,
    private val talksScope: CoroutineScope,
    private val mapView: MapView,
    private val talksState: MutableState<List<TalkItem>>,
    private val selectedTalkState: MutableState<TalkItem?>,
    private val newTalkPointState: MutableState<Point?>,
    private val showAddDialogState: MutableState<Boolean>,
    private val currentInputListenerState: MutableState<InputListener?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setVoting(isVotingState, true)
            try {
                // If the location is null, !! throws, and the catch below turns that into a vote
                // message.
                val (lat, lon) = localLocationValue(localLocationState)!!
                val api = MainActivity.apiService
                val resp = api.voteTalk(VoteTalkRequest(talk.id, deviceId, "down", lat, lon))
                val body = resp.body()
                if (resp.isSuccessful && body?.status == "ok") {
                    setVoteMessage(voteMessageState, "❌ ${resp.body()!!.msg}")
                    // The reload is not joined here, unlike in VoteDownTalkLauncher. The selection
                    // is cleared at once, without waiting for the new list and without looking up
                    // an updated copy of the talk.
                    loadTalks(talksScope, mapView, talksState, selectedTalkState, newTalkPointState, showAddDialogState, currentInputListenerState)
                    setSelectedTalk(selectedTalkState, null)
                } else setVoteMessage(voteMessageState, "❌ ${body?.msg ?: "Ошибка"}")
            } catch (e: Exception) { setVoteMessage(voteMessageState, "❌ ${MainActivity.getFriendlyError(e)}") }
            // This line is reached after success, a refused vote or a caught exception alike, so
            // the voting flag is reset in each of these cases.
            setVoting(isVotingState, false)
        }
    }
}

/** The "Нет" vote of TalkActionsContent: lowers the talk's hours, reading the freshly refreshed location. */
typealias VoteNoAction = VoteDownTalkLocalLauncher
