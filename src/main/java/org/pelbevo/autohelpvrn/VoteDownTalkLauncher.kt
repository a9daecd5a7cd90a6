/*
 * Sends a "down" vote for one talk with the user's location, then reloads the talk list and
 * reselects the same talk from the fresh list. The voting flag brackets the request, and the vote
 * message shows either the server's text or a friendly error.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoteDownTalkLauncher(
    private val scope: CoroutineScope,
    private val talk: TalkItem,
    private val deviceId: String,
    private val isVotingState: MutableState<Boolean>,
    private val userLocationState: MutableState<Pair<Double, Double>?>,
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
                // message instead of a crash.
                val (lat, lon) = userLocationValue(userLocationState)!!
                val api = MainActivity.apiService
                val resp = api.voteTalk(VoteTalkRequest(talk.id, deviceId, "down", lat, lon))
                val body = resp.body()
                if (resp.isSuccessful && body?.status == "ok") {
                    setVoteMessage(voteMessageState, "❌ ${resp.body()!!.msg}")
                    // join() waits for the reload so that the lookup below reads the new list. If
                    // the talk is gone, find returns null and the selection is cleared.
                    loadTalks(talksScope, mapView, talksState, selectedTalkState, newTalkPointState, showAddDialogState, currentInputListenerState).join()
                    val updated = talksValue(talksState).find { it.id == talk.id }
                    setSelectedTalk(selectedTalkState, updated)
                } else setVoteMessage(voteMessageState, "❌ ${body?.msg ?: "Ошибка"}")
            } catch (e: Exception) { setVoteMessage(voteMessageState, "❌ ${MainActivity.getFriendlyError(e)}") }
            // This line is reached after success, a refused vote or a caught exception alike, so
            // the flag is reset in each case.
            setVoting(isVotingState, false)
        }
    }
}
