/*
 * Sends an upvote for one talk along with the user's current coordinates, then reloads the talk
 * list and re-selects the same talk. Invoking an instance launches a coroutine in scope that
 * raises the shared voting flag, posts the request, writes a ✅ or ❌ line to the shared vote
 * message and lowers the flag when done. The reload uses the same helper as the comment action.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoteAction(
    private val scope: CoroutineScope,
    private val talk: TalkItem,
    private val deviceId: String,
    private val isVoting: MutableState<Boolean>,
    private val userLocation: MutableState<Pair<Double, Double>?>,
    private val voteMessage: MutableState<String>,
    private val loadScope: CoroutineScope,
    private val mapView: MapView,
    private val talks: MutableState<List<TalkItem>>,
    private val selectedTalk: MutableState<TalkItem?>,
    private val newTalkPoint: MutableState<Point?>,
    private val showAddDialog: MutableState<Boolean>,
    private val currentInputListener: MutableState<InputListener?>,
) : () -> Unit {

    override fun invoke() = vote()

    private fun vote() {
        scope.launch {
            isVoting.value = true
            try {
                // The location must already be known. If it is null this line throws, and the
                // catch below turns that into an error message.
                val loc = userLocation.value!!
                val response = MainActivity.apiService.voteTalk(
                    VoteTalkRequest(
                        id = talk.id,
                        device_id = deviceId,
                        vote = "up",
                        lat = loc.first,
                        lon = loc.second
                    )
                )
                val data = response.body()
                // Success needs both a successful HTTP code and a body status of "ok". The
                // server's msg is then shown as sent.
                if (response.isSuccessful && data?.status == "ok") {
                    voteMessage.value = "✅ ${data.msg}"
                    TalkScreenHelpers.loadTalks(
                        loadScope, mapView, talks, selectedTalk,
                        newTalkPoint, showAddDialog, currentInputListener
                    ).join()
                    // Re-select the reloaded instance of this talk (or clear it if it is gone)
                    selectedTalk.value = talks.value.firstOrNull { it.id == talk.id }
                } else {
                    // A failed or non-ok reply shows the server's msg, falling back to a fixed
                    // text when the body or msg is null.
                    voteMessage.value = "❌ ${data?.msg ?: "Ошибка"}"
                }
            } catch (e: Exception) {
                voteMessage.value = "❌ ${MainActivity.getFriendlyError(e)}"
            }
            // This line runs after both success and caught errors, so the voting indicator is
            // cleared either way.
            isVoting.value = false
        }
    }
}

/** The "Да" vote of TalkActionsContent: raises the talk's hours. */
typealias VoteYesAction = VoteAction
