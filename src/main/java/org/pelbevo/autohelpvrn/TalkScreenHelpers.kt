package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope

/**
 * The talk screen's shared steps for callers outside TalkScreen (votes, comments).
 */
object TalkScreenHelpers {
    /** Reloads talks and the feed's active requests into [talks] and redraws the map (see the top-level loadTalks); the job ends when they are in. */
    fun loadTalks(
        scope: CoroutineScope, mapView: MapView, talks: MutableState<List<TalkItem>>, selectedTalk: MutableState<TalkItem?>,
        newTalkPoint: MutableState<Point?>, showAddDialog: MutableState<Boolean>, currentInputListener: MutableState<InputListener?>
    ) = org.pelbevo.autohelpvrn.loadTalks(scope, mapView, talks, selectedTalk, newTalkPoint, showAddDialog, currentInputListener)
}
