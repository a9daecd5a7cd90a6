/*
 * Centers the map on the device's current position, drops a marker there and tells the user by
 * toast whether the position was found.
 */
package org.pelbevo.autohelpvrn

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider

suspend fun moveToCurrentLocation(context: Context, mapView: MutableState<MapView?>) {
    // Throws ClassCastException unless the context is an Activity.
    val activity = context as Activity
    val location = MainActivity.getCurrentLocation(activity)
    if (location != null) {
        val point = Point(location.latitude, location.longitude)
        // Zoom 16, zero azimuth and zero tilt give a close, north-up, flat view.
        mapView.value?.map?.move(
            CameraPosition(point, 16f, 0f, 0f)
        )
        mapView.value?.map?.mapObjects?.addPlacemark(point)?.setIcon(
            ImageProvider.fromResource(context, android.R.drawable.ic_menu_myplaces)
        )
        Toast.makeText(context, "📍 Вы здесь!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "❌ Не удалось определить местоположение", Toast.LENGTH_SHORT).show()
    }
}
