/*
 * Loads talks, centres the map on a fixed default point, then tries to fill cachedLocation with
 * the device's last known position. Sources are tried in order: network provider, GPS provider,
 * then the fused client, and the first one that yields a location ends the search. The lookup is
 * skipped without fine location permission, and any exception ends it silently, leaving
 * cachedLocation as far as it got.
 */
package org.pelbevo.autohelpvrn

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

@SuppressLint("MissingPermission")
suspend fun loadInitialLocation(
    mapView: MapView,
    context: Context,
    scope: CoroutineScope,
    talks: MutableState<List<TalkItem>>,
    selectedTalk: MutableState<TalkItem?>,
    newTalkPoint: MutableState<Point?>,
    showAddDialog: MutableState<Boolean>,
    currentInputListener: MutableState<InputListener?>,
    isFirstLoad: MutableState<Boolean>,
    cachedLocation: MutableState<Pair<Double, Double>?>
) {

    loadTalks(scope, mapView, talks, selectedTalk, newTalkPoint, showAddDialog, currentInputListener)
    // Cleared as soon as loadTalks has been called, so callers see false from here on.
    isFirstLoad.value = false

    // Sets the default camera at zoom 12 without animation, before any location is known.
    mapView.map.move(
        CameraPosition(
            Point(51.660781, 39.200269),
            12f, 0f, 0f
        )
    )

    try {
        if (PackageManager.PERMISSION_GRANTED !=
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) return

        val lm = context.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager
        lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let {
            cachedLocation.value = Pair(it.latitude, it.longitude)
            Log.d("TALK_LOCATION", "Network кеш: ${it.latitude}, ${it.longitude}")
        }

        // Asks the GPS cache only when the network provider gave nothing.
        if (cachedLocation.value == null) {
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                cachedLocation.value = Pair(it.latitude, it.longitude)
                Log.d("TALK_LOCATION", "GPS кеш: ${it.latitude}, ${it.longitude}")
            }
        }

        // A fix from either cache ends the lookup, and the fused client is not asked.
        if (cachedLocation.value != null) return

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

        // Gives the fused query 500 ms; a timeout or a null result leaves cachedLocation null.
        val location = withTimeoutOrNull(500) {
            fusedLocationClient
                .lastLocation
                .await()
        }

        location?.let {
            cachedLocation.value = Pair(it.latitude, it.longitude)
            Log.d("TALK_LOCATION", "Fused кеш: ${it.latitude}, ${it.longitude}")
        }

    } catch (e: Exception) {
    }
}
