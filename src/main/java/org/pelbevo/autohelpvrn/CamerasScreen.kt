/*
 * Loads every camera once, keeps the full list and the filtered list in remembered state, and
 * draws their markers on a Yandex MapView created through AndroidView. The view factory puts the
 * map view into a nullable state holder, and the loading, filtering, lifecycle and location code
 * all reach the map through that holder. The filter dialog's handlers write the shared states
 * directly, and a change in the filtered list redraws the markers. Tapping a marker stores its
 * camera, which opens the details dialog.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kotlinx.coroutines.launch

/**
 * The cameras tab: every camera (GET /api/cameras) as a blue dot on the map, its details on a tap,
 * the violation filter and the "my location" button.
 */
@Composable
fun CamerasScreen(isDark: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Stays null until the AndroidView factory runs; each reader here goes through ?. or passes
    // the holder itself on.
    val mapView = remember { mutableStateOf<MapView?>(null) }
    val cameras = remember { mutableStateOf<List<Camera>>(emptyList()) }
    // An empty list means no filter, not that nothing matches: the marker effect then falls back
    // to every camera.
    val filteredCameras = remember { mutableStateOf<List<Camera>>(emptyList()) }
    val selectedViolations = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showFilterDialog = remember { mutableStateOf(false) }
    val selectedCamera = remember { mutableStateOf<Camera?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    val blueDotIcon = remember { ImageProvider.fromBitmap(blueDot(context)) }
    // A marker tap only stores the camera; the details dialog at the end of this function shows
    // while it is non-null.
    val onCameraClick: (Camera) -> Unit = { selectedCamera.value = it }

    suspend fun loadCameras() {
        isLoading.value = true
        errorMessage.value = null
        try {
            val response = MainActivity.apiService.getCameras()
            val body = response.body()
            // The HTTP status and the body's status must both pass. A 200 with no body, or with
            // any status but "ok", takes the error branch and shows the code, e.g. (200).
            if (response.isSuccessful && body?.status == "ok") {
                cameras.value = body.cameras
                // A new list drops the old filter and choice, because the chosen codes came from
                // the previous cameras.
                filteredCameras.value = emptyList()
                selectedViolations.value = emptySet()
                CameraPlacemarkUpdater(mapView, body.cameras, blueDotIcon, onCameraClick).run()
            } else {
                errorMessage.value = "Не удалось загрузить камеры (${response.code()})"
            }
        } catch (e: Exception) {
            errorMessage.value = MainActivity.getFriendlyError(e)
        } finally {
            // Runs on success, refusal and exception alike, so the spinner goes away whatever the
            // outcome.
            isLoading.value = false
        }
    }

    // Keyed on Unit, so this load runs once when the screen enters composition; after that, only
    // the retry button reloads.
    LaunchedEffect(Unit) { loadCameras() }

    // A filter applied or reset redraws the markers: the filtered cameras, or all when unfiltered.
    LaunchedEffect(filteredCameras.value) {
        // Guards the effect's first run, when both lists are still empty. After a load, clearing
        // an already empty filter sets an equal value, so this effect does not restart; the load
        // passes the new list to CameraPlacemarkUpdater itself.
        if (cameras.value.isNotEmpty()) {
            showCameraMarkers(mapView, filteredCameras.value.ifEmpty { cameras.value }, blueDotIcon, onCameraClick)
        }
    }

    DisposableEffect(lifecycleOwner) {
        // Forwards start and stop to the map view; until the factory has run, both calls are
        // skipped.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.value?.onStart()
                Lifecycle.Event.ON_STOP -> mapView.value?.onStop()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result is the effect's cleanup, run when the lifecycle owner changes or the screen
        // leaves composition.
        YandexMapWithCamerasDisposable(lifecycleOwner, observer, mapView)
    }

    Box(Modifier.fillMaxSize()) {
        // The factory runs once and stores the view; update runs again on recomposition, so night
        // mode follows isDark.
        AndroidView(
            factory = { ctx ->
                MapView(ctx).also { view ->
                    // Voronezh at city zoom.
                    view.map.move(CameraPosition(Point(51.6608, 39.2003), 11f, 0f, 0f))
                    mapView.value = view
                }
            },
            update = { it.map.isNightModeEnabled = isDark },
            modifier = Modifier.fillMaxSize()
        )

        if (isLoading.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        errorMessage.value?.let { message ->
            Surface(
                modifier = Modifier.align(Alignment.Center).padding(16.dp),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("❌ $message", color = MaterialTheme.colorScheme.error)
                    // Retry reruns the whole load in the screen's scope; the load clears the
                    // message first, which hides this panel.
                    Button(onClick = { scope.launch { loadCameras() } }) { Text("Повторить") }
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            FloatingActionButton(onClick = { showFilterDialog.value = true }) {
                // Counts the current choice, which the chip handlers change at once, before Apply;
                // for example, two chosen codes show 🔍2.
                Text(if (selectedViolations.value.isEmpty()) "🔍" else "🔍${selectedViolations.value.size}")
            }
            FloatingActionButton(onClick = { scope.launch { moveToCurrentLocation(context, mapView) } }) {
                Text("📍")
            }
        }
    }

    if (showFilterDialog.value) {
        Dialog(onDismissRequest = { showFilterDialog.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                // Chips are built from the full list, not the filtered one, so every recorded
                // violation can still be chosen while a filter is on.
                CamerasFilterContent(
                    violationTypesOf(cameras.value), selectedViolations, filteredCameras, showFilterDialog, cameras
                ).Content()
            }
        }
    }

    selectedCamera.value?.let { camera ->
        AlertDialog(
            onDismissRequest = { selectedCamera.value = null },
            confirmButton = { TextButton(onClick = { selectedCamera.value = null }) { Text("Закрыть") } },
            title = { Text("📷 ${camera.address}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Условия: ${camera.conditions}")
                    // Raw entries become codes and then labels: "speed; Проезд на красный" gives
                    // the codes speed and red_light, shown as their two labels. An unknown entry
                    // is shown as written.
                    Text("Нарушения: " + cameraViolations(camera).joinToString(", ") { violationLabel(it) })
                }
            }
        )
    }
}

/** The camera marker: a blue dot with a white rim, 16dp across. */
private fun blueDot(context: Context): Bitmap {
    // 16dp in pixels, at least 8: a density of 2.75 gives 44px, and a density of 0.4 gives 6,
    // which is raised to 8.
    val size = (16 * context.resources.displayMetrics.density).toInt().coerceAtLeast(8)
    val r = size / 2f
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = android.graphics.Color.WHITE
    // Draws the white disc first, then the blue disc at three quarters of the radius on top,
    // leaving a white rim a quarter of the radius wide. At 44px the radius is 22, so the rim is
    // 5.5px.
    canvas.drawCircle(r, r, r, paint)
    paint.color = android.graphics.Color.rgb(0x21, 0x96, 0xF3)
    canvas.drawCircle(r, r, r * 0.75f, paint)
    return bitmap
}
