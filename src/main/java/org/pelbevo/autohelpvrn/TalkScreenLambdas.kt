/*
 * Plain setters and getters for MutableState holders used by the talk screen's action objects and
 * vote launchers. Each function only reads or writes the holder it is given and has no other
 * effect.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener

/**
 * State writes of TalkScreen, for the callable action objects (HideGpsDialog, PickTalkPointAction,
 * SelectTalkAction, SetInputListenerAction).
 */
object TalkScreenLambdas {
    fun setShowGpsDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun setNewTalkPoint(state: MutableState<Point?>, point: Point) { state.value = point }
    fun setShowAddDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun setSelectedTalk(state: MutableState<TalkItem?>, talk: TalkItem) { state.value = talk }
    fun setCurrentInputListener(state: MutableState<InputListener?>, listener: InputListener) { state.value = listener }
}

// State reads and writes of the vote launchers.
fun setVoting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setVoteMessage(state: MutableState<String>, message: String) { state.value = message }
/**
 * Unlike the object's setSelectedTalk, this one accepts null, so it can also clear the selection.
 */
fun setSelectedTalk(state: MutableState<TalkItem?>, talk: TalkItem?) { state.value = talk }
fun userLocationValue(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
/**
 * Reads exactly like userLocationValue; which state is passed in decides what the value means.
 */
fun localLocationValue(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value
fun talksValue(state: MutableState<List<TalkItem>>): List<TalkItem> = state.value
