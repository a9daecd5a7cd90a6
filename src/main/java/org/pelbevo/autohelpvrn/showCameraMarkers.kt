/*
 * Redraws all cameras as tappable placemarks, with each tap passing its camera to the caller's
 * callback.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kotlinx.coroutines.delay

suspend fun showCameraMarkers(
    mapView: MutableState<MapView?>,
    cameras: List<Camera>,
    blueDotIcon: ImageProvider,
    onCameraClick: (Camera) -> Unit
) {
    delay(100)
    // Nothing is drawn while the map view is null, and clearing also removes the position marker
    // that moveToCurrentLocation adds.
    mapView.value?.let { mv ->
        mv.map.mapObjects.clear()
        // MapKit holds tap listeners weakly: the map view keeps this drawing's listeners
        val tapListeners = mutableListOf<MapObjectTapListener>().also { mv.tag = it }
        cameras.forEach { camera ->
            val placemark = mv.map.mapObjects.addPlacemark(
                Point(camera.latitude, camera.longitude),
                blueDotIcon
            )
            placemark.addTapListener(MapObjectTapListener { _, _ ->
                onCameraClick(camera)
                // Returning true marks the tap as handled, so it is not passed on to objects
                // beneath.
                true
            }.also(tapListeners::add))
        }
    }
}
