/*
 * Shows a full-screen map where the user picks a point, either by tapping or by jumping to the
 * device's last known position, and then reports its latitude and longitude to the caller. Three
 * remembered states hold the picked point, its single marker and the map view. The tap listener
 * and the location routine both write that same point and marker, so the latest action wins. The
 * "Выбрать" button passes the point to onLocationSelected and then calls onDismiss; the close
 * button calls onDismiss alone.
 */
package org.pelbevo.autohelpvrn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * initialLat and initialLon only set where the camera first centers. The result arrives through
 * onLocationSelected, and the screen closes only when one of its buttons calls onDismiss.
 */
@Composable
fun YandexMapScreen(
    initialLat: Double = 51.660781,
    initialLon: Double = 39.200269,
    onLocationSelected: (lat: Double, lon: Double) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Stays null until the first tap or located position, and while it is null the choose button
    // is disabled.
    val selectedPoint = remember { mutableStateOf<Point?>(null) }
    // Holds the one marker on the map, so each new pick can remove the previous marker before
    // adding its own.
    val placemark = remember { mutableStateOf<PlacemarkMapObject?>(null) }
    // Filled by the effect below after composition. Until then, the ?. calls in moveToMyLocation
    // skip the camera move and the marker.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }

    // The view is created once per composition; its observer forwards start and stop, which the
    // map needs to render, and is removed when the screen closes.
    val mapView = remember { MapView(context) }
    DisposableEffect(lifecycleOwner, effect = MapViewLifecycleEffect(lifecycleOwner, mapView, scope))

    LaunchedEffect(mapView) {
        mapViewRef.value = mapView
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { mapView })

        // Кнопка "Моё местоположение"
        Button(
            onClick = { moveToMyLocation(scope, context, mapViewRef, selectedPoint, placemark) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 80.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("Моё место")
        }

        // Кнопка выбора
        Button(
            onClick = {
                selectedPoint.value?.let { point ->
                    onLocationSelected(point.latitude, point.longitude)
                }
                onDismiss()
            },
            enabled = selectedPoint.value != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
                .fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("Выбрать")
        }

        // Кнопка закрытия
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
        ) {
            Text("Закрыть")
        }
    }

    // Keeps the registered listener so that a rerun of the effect below can unregister the
    // previous one before adding a new one.
    val inputListener = remember { mutableStateOf<InputListener?>(null) }

    // Runs once for each mapView key. It centers the camera at zoom 14 with a half-second smooth
    // animation, then installs the tap listener.
    LaunchedEffect(mapView) {
        val point = Point(initialLat, initialLon)
        mapView.map.move(
            CameraPosition(point, 14f, 0f, 0f),
            Animation(Animation.Type.SMOOTH, 0.5f),
            null
        )

        // Удаляем старый listener
        inputListener.value?.let { mapView.map.removeInputListener(it) }

        // Tap and long tap behave the same way: each stores the point, drops the old marker and
        // adds a new one with the system places icon, so at most one marker shows.
        val listener = object : InputListener {
            override fun onMapTap(map: Map, point: Point) {
                selectedPoint.value = point
                placemark.value?.let { mapView.map.mapObjects.remove(it) }
                placemark.value = mapView.map.mapObjects.addPlacemark(point).apply {
                    setIcon(ImageProvider.fromResource(context, android.R.drawable.ic_menu_myplaces))
                }
            }
            override fun onMapLongTap(map: Map, point: Point) {
                selectedPoint.value = point
                placemark.value?.let { mapView.map.mapObjects.remove(it) }
                placemark.value = mapView.map.mapObjects.addPlacemark(point).apply {
                    setIcon(ImageProvider.fromResource(context, android.R.drawable.ic_menu_myplaces))
                }
            }
        }
        // Registered only after the old listener is removed, then stored so the next run can find
        // it.
        mapView.map.addInputListener(listener)
        inputListener.value = listener
    }
}

// Отдельная функция (вне Composable)
private fun moveToMyLocation(
    scope: CoroutineScope,
    context: Context,
    mapViewRef: MutableState<MapView?>,
    selectedPoint: MutableState<Point?>,
    placemark: MutableState<PlacemarkMapObject?>
) {
    // Runs in the screen's remembered coroutine scope, so the lookup is tied to the screen staying
    // in composition.
    scope.launch {
        try {
            val fusedClient = LocationServices.getFusedLocationProviderClient(context)
            // Only fine location permission is checked here. Without it, a toast is shown and
            // nothing is requested or moved.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Waits up to 5000 ms for the cached last location. A timeout and a null result
                // from the provider both end up as null.
                val location = withTimeoutOrNull(5000) {
                    fusedClient.lastLocation.await()
                }
                // For example, a fix at 51.67, 39.21 moves the camera there at zoom 16, closer
                // than the initial 14, and becomes the selected point.
                if (location != null) {
                    val point = Point(location.latitude, location.longitude)
                    mapViewRef.value?.map?.move(
                        CameraPosition(point, 16f, 0f, 0f),
                        Animation(Animation.Type.SMOOTH, 0.5f),
                        null
                    )
                    selectedPoint.value = point
                    // Uses the same replace-the-marker steps as the tap listener, so picks from
                    // both paths share one marker.
                    placemark.value?.let { mapViewRef.value?.map?.mapObjects?.remove(it) }
                    placemark.value = mapViewRef.value?.map?.mapObjects?.addPlacemark(point)?.apply {
                        setIcon(ImageProvider.fromResource(context, android.R.drawable.ic_menu_myplaces))
                    }
                    Toast.makeText(context, "📍 Вы здесь!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Не удалось определить местоположение", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "Нет разрешения на геолокацию", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
