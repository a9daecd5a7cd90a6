/*
 * Starts a coroutine that sends a "down" vote for one talk with the current user position and
 * shows the server's reply in voteMessage. On success it also reloads the talk list and clears the
 * selection. Each launch call starts its own coroutine, and isVoting stays true while the request
 * runs.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Запускает процесс голосования «Не актуально» в корутине:
 * вызывает API с текущими координатами, обновляет список меток.
 */
internal class VoteDownLauncher(
    private val scope: CoroutineScope,
    private val talk: TalkItem,
    private val deviceId: String,
    private val isVoting: MutableState<Boolean>,
    private val userLocation: MutableState<Pair<Double, Double>?>,
    private val voteMessage: MutableState<String?>,
    private val loadScope: CoroutineScope,
    private val mapView: MapView,
    private val talks: MutableState<List<TalkItem>>,
    private val selectedTalk: MutableState<TalkItem?>,
    private val newTalkPoint: MutableState<Point?>,
    private val showAddDialog: MutableState<Boolean>,
    private val currentInputListener: MutableState<InputListener?>
) {
    fun launch() {
        scope.launch {
            isVoting.value = true
            try {
                // Отсутствие координат обрабатывается как обычная ошибка ниже
                val loc = userLocation.value!!

                // The pair goes in stored order; LocationRefresher stores latitude first.
                val request = VoteTalkRequest(talk.id, deviceId, "down", loc.first, loc.second)
                val response = MainActivity.apiService.voteTalk(request)
                val apiResp = response.body()
                // Both checks are needed: a 2xx reply whose status is not "ok" falls to the else
                // branch.
                if (response.isSuccessful && apiResp?.status == "ok") {
                    voteMessage.value = "❌ ${response.body()!!.msg}"
                    loadTalks(loadScope, mapView, talks, selectedTalk, newTalkPoint, showAddDialog, currentInputListener)
                    selectedTalk.value = null
                } else {
                    // Retrofit returns a null body for a non-2xx reply, so those show the fallback
                    // text, while a 2xx reply with another status shows its own msg.
                    val msg = response.body()?.msg ?: "Ошибка"
                    voteMessage.value = "❌ $msg"
                }
            } catch (e: Exception) {
                voteMessage.value = "❌ ${MainActivity.getFriendlyError(e)}"
            }
            // This runs after the success path, the error path and the catch, so the flag is
            // cleared whether the vote succeeded or failed.
            isVoting.value = false
        }
    }
}
