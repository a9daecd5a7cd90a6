/*
 * Sends the comment typed for one talk to the server, then reloads the talk list and keeps the
 * same talk selected. An instance is a plain function for a click handler. Invoking it launches a
 * coroutine in scope that raises the shared sending flag, posts the request, reloads on success
 * and lowers the flag again. Errors are reported only through the shared vote message.
 */
package org.pelbevo.autohelpvrn

import android.os.Build
import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendCommentAction(
    private val scope: CoroutineScope,
    private val commentText: MutableState<String>,
    private val talk: TalkItem,
    private val isSendingComment: MutableState<Boolean>,
    private val loadScope: CoroutineScope,
    private val mapView: MapView,
    private val talks: MutableState<List<TalkItem>>,
    private val selectedTalk: MutableState<TalkItem?>,
    private val newTalkPoint: MutableState<Point?>,
    private val showAddDialog: MutableState<Boolean>,
    private val currentInputListener: MutableState<InputListener?>,
    private val voteMessage: MutableState<String>,
) : () -> Unit {

    override fun invoke() = sendComment()

    private fun sendComment() {
        // Blank input such as "   " returns before any coroutine or request starts, so the sending
        // flag is never touched.
        if (commentText.value.isBlank()) return
        scope.launch {
            isSendingComment.value = true
            try {
                // The device model string is sent as the device id.
                val deviceName = Build.MODEL
                val response = MainActivity.apiService.addTalkComment(
                    AddTalkCommentRequest(
                        talk_id = talk.id,
                        device_id = deviceName,
                        text = commentText.value.trim()
                    )
                )
                // Any other outcome, such as a non-success code or a status other than "ok", keeps
                // the typed text and sets no message.
                if (response.isSuccessful && response.body()?.status == "ok") {
                    commentText.value = ""
                    // join() waits for the reload, so talks.value holds the fresh list before the
                    // lookup below.
                    TalkScreenHelpers.loadTalks(
                        loadScope, mapView, talks, selectedTalk,
                        newTalkPoint, showAddDialog, currentInputListener
                    ).join()
                    // Re-select the reloaded instance of this talk (or clear it if it is gone)
                    selectedTalk.value = talks.value.firstOrNull { it.id == talk.id }
                }
            } catch (e: Exception) {
                voteMessage.value = "❌ ${MainActivity.getFriendlyError(e)}"
            }
            isSendingComment.value = false
        }
    }
}
