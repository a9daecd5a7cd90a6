/*
 * Redraws the camera markers on the map. After a short pause it reads the current map view and
 * removes every existing map object. It then adds one placemark per camera at that camera's
 * coordinates, using the shared icon, with a tap handler that passes the camera to the click
 * callback. Each handler is kept in a list that is stored in the view's tag.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kotlinx.coroutines.delay

class CameraPlacemarkUpdater(
    private val mapView: MutableState<MapView?>,
    private val cameras: List<Camera>,
    private val blueDotIcon: ImageProvider,
    private val onCameraClick: (Camera) -> Unit
) {
    suspend fun run() {
        delay(100)
        // Without an attached map view, the method ends here and draws nothing.
        val mapViewObj = mapView.value ?: return
        mapViewObj.map.mapObjects.clear()
        // MapKit holds tap listeners weakly: the map view keeps this drawing's listeners
        val tapListeners = mutableListOf<MapObjectTapListener>().also { mapViewObj.tag = it }
        var addedCount = 0
        cameras.forEach { camera ->
            mapViewObj.map.mapObjects.addPlacemark(
                Point(camera.latitude, camera.longitude),
                blueDotIcon
            ).addTapListener(MapObjectTapListener { _, _ ->
                onCameraClick(camera)
                // Returning true marks the tap as handled by this placemark.
                true
            }.also(tapListeners::add))
            addedCount++
        }
        // Nothing was placed although cameras exist: wait briefly and place them again
        if (addedCount == 0 && cameras.isNotEmpty()) {
            delay(100)
            mapViewObj.map.mapObjects.clear()
            cameras.forEach { camera ->
                mapViewObj.map.mapObjects.addPlacemark(
                    Point(camera.latitude, camera.longitude),
                    blueDotIcon
                ).addTapListener(MapObjectTapListener { _, _ ->
                    onCameraClick(camera)
                    true
                }.also(tapListeners::add))
            }
        }
    }
}
