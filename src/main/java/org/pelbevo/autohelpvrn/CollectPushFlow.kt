/*
 * Pans the map camera to each coordinate pair that MainActivity.pushFlow emits, then reloads
 * talks. Each emission is handled to the end before the next is taken: wait for the map view, pan,
 * then call loadTalks.
 */
package org.pelbevo.autohelpvrn

import android.util.Log
import androidx.compose.runtime.MutableState
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun collectPushFlow(
    mapViewRef : MutableState<MapView?>,
    scope: CoroutineScope,
    mapView: MapView,
    talks: MutableState<List<TalkItem>>,
    selectedTalk: MutableState<TalkItem?>,
    newTalkPoint: MutableState<Point?>,
    showAddDialog: MutableState<Boolean>,
    currentInputListener: MutableState<InputListener?>
) {
    // Each emission is destructured into latitude and longitude, in that order.
    MainActivity.pushFlow.collect { (lat, lon) ->
        Log.d(
            "PUSH_DEBUG",
            "Получено из pushFlow: lat=$lat, lon=$lon"
        )

        // Wait until the map view is attached before moving the camera
        while (mapViewRef.value == null) {
            delay(50)
        }

        // Gives the newly attached view a moment more before the camera is moved.
        delay(300)

        // Uses zoom 16 with zero azimuth and tilt, animated smoothly over half a second; the ?.
        // chain skips the move if the reference was cleared again after the wait.
        mapViewRef.value?.map?.move(
            CameraPosition(
                Point(lat, lon),
                16f,
                0f,
                0f
            ),
            Animation(Animation.Type.SMOOTH, 0.5f),
            null
        )

        loadTalks(
            scope,
            mapView,
            talks,
            selectedTalk,
            newTalkPoint,
            showAddDialog,
            currentInputListener
        )
    }
}
