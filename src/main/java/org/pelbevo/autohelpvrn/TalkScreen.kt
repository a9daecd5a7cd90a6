/*
 * Shows road reports as emoji placemarks on a map, with a collapsible list above the map, a dialog
 * for adding a report and a dialog for the selected one. TalkScreen keeps all of its UI state in
 * remembered MutableState holders and passes those holders, not their values, to the loading and
 * marker helpers, which write the talk list and wire map taps back into the same holders. The
 * top-level loadTalks fetches talks and active feed items, merges them into one sorted list and
 * hands it to updateMapMarkers, which rebuilds every placemark and the map's single input
 * listener. addTalk reads the point set by a map tap, applies a two-minute cooldown and a spam
 * filter, and optionally prefixes an address before posting and reloading. The helpers at the
 * bottom cover spam detection, remaining lifetime, distance and marker bitmaps.
 */
package org.pelbevo.autohelpvrn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Full-screen map screen. isDark toggles the map's night mode, and a non-null targetCoords centres
 * the map on that point and reloads the markers each time the value changes.
 */
@Composable
fun TalkScreen(isDark: Boolean, targetCoords: Pair<Double, Double>? = null) {
    FixedScaleContent {
        var locationCallback by remember { mutableStateOf<LocationCallback?>(null) }
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        val lifecycleOwner = LocalLifecycleOwner.current
        // The ANDROID_ID string identifies this device as a report's author. It is sent with adds
        // and deletes and is compared with talk.device_id and the voters keys to decide what the
        // selected-talk dialog offers.
        val deviceId = remember {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        // Each piece of state exists both as a MutableState holder and as a delegated var, because
        // helpers outside this composable need the holder to write back into it.
        val showGpsDialogState = remember { mutableStateOf(false) }
        var showGpsDialog by showGpsDialogState
        val talksState = remember { mutableStateOf<List<TalkItem>>(emptyList()) }
        val talks by talksState
        val selectedTalkState = remember { mutableStateOf<TalkItem?>(null) }
        var selectedTalk by selectedTalkState
        val showAddDialogState = remember { mutableStateOf(false) }
        var showAddDialog by showAddDialogState
        val newTalkPointState = remember { mutableStateOf<Point?>(null) }
        var newTalkPoint by newTalkPointState
        var isLoading by remember { mutableStateOf(false) }

        // Stays null until the LaunchedEffect below assigns it, so every mapViewRef?.map call
        // before then does nothing.
        val mapViewRefState = remember { mutableStateOf<MapView?>(null) }
        var mapViewRef by mapViewRefState
        var myLocationPlacemark by remember { mutableStateOf<PlacemarkMapObject?>(null) }
        var isAutoRefresh by remember { mutableStateOf(true) }
        val inputListener = remember { mutableStateOf<InputListener?>(null) }
        var isListExpanded by remember { mutableStateOf(false) }

        // Высота списка сообщений — 30% высоты экрана
        val screenHeight = LocalConfiguration.current.screenHeightDp
        // For example, a 800 dp tall screen gives a list height cap of 240 dp, used as
        // heightIn(max) for both the empty state and the LazyColumn.
        val messageListHeight = (screenHeight * 0.3f).dp

        // Last known coordinates, filled from lastLocation at start and from each fresh fix, so
        // the camera can jump at once before a new fix arrives.
        val cachedLocationState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
        var cachedLocation by cachedLocationState

        // Created once and kept across recompositions, so the AndroidView below always wraps the
        // same MapView. Night mode is set here only at creation; later theme changes are applied
        // by the LaunchedEffect keyed on isDark.
        val mapView = remember {
            MapView(context).apply {
                map.isNightModeEnabled = isDark
            }
        }

        // Загружает метки и активные заявки ленты, затем перерисовывает карту
        fun loadTalks() = TalkScreenHelpers.loadTalks(scope, mapView, talksState, selectedTalkState, newTalkPointState, showAddDialogState, inputListener)

        // Центрирует карту на пользователе и ненадолго ставит метку «я здесь»
        fun moveToMyLocation() {
            // Runs as a coroutine in the screen scope. It checks the permission, then the GPS
            // provider, shows the cached position straight away if there is one, then waits for a
            // fresh fix and moves to it.
            scope.launch {
                try {
                    val fusedClient = LocationServices.getFusedLocationProviderClient(context)
                    // Without fine-location permission it stops with a toast and requests neither
                    // a fix nor the settings dialog.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, "Нет разрешения на геолокацию", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // If the GPS provider is off, it only raises the GPS dialog; the user can
                    // enable it and press the button again.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showGpsDialog = true
                        return@launch
                    }
                    // A cached position moves the camera immediately, so the user sees something
                    // during the wait of up to 5 seconds for a fresh fix.
                    if (cachedLocation != null) {
                        val (lat, lon) = cachedLocation!!
                        val point = Point(lat, lon)
                        mapViewRef?.map?.move(
                            CameraPosition(point, 16f, 0f, 0f),
                            Animation(Animation.Type.SMOOTH, 0.8f),
                            null
                        )
                        // The old placemark may already be invalid, because updateMapMarkers
                        // clears every map object on each reload, so it is checked before removal.
                        myLocationPlacemark?.let { placemark ->
                            if (placemark.isValid) {
                                mapViewRef?.map?.mapObjects?.remove(placemark)
                            }
                        }
                        val placemark = mapViewRef?.map?.mapObjects?.addPlacemark(point)
                        placemark?.setIcon(ImageProvider.fromResource(context, android.R.drawable.ic_menu_myplaces))
                        myLocationPlacemark = placemark
                    } else {
                        Toast.makeText(context, "📍 Определяем...", Toast.LENGTH_SHORT).show()
                    }
                    // Wraps the callback-based getCurrentLocation. Failure resumes with null, and
                    // the 5000 ms timeout also yields null, so one null check below covers both
                    // cases.
                    val location: Location? = withTimeoutOrNull(5000L) {
                        suspendCancellableCoroutine<Location?> { continuation ->
                            fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                                .addOnSuccessListener { continuation.resume(it) }
                                .addOnFailureListener { continuation.resume(null) }
                        }
                    }
                    // When a cached position was already shown, a failed fix ends silently and the
                    // cached placemark stays on the map.
                    if (location == null) {
                        if (cachedLocation == null) {
                            Toast.makeText(context, "Не удалось определить местоположение", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    val point = Point(location.latitude, location.longitude)
                    // A fresh fix overwrites the cache, so the next press starts from this
                    // position.
                    cachedLocation = Pair(location.latitude, location.longitude)
                    mapViewRef?.map?.move(
                        CameraPosition(point, 16f, 0f, 0f),
                        Animation(Animation.Type.SMOOTH, 0.8f),
                        null
                    )
                    myLocationPlacemark?.let { placemark ->
                        if (placemark.isValid) {
                            mapViewRef?.map?.mapObjects?.remove(placemark)
                        }
                    }
                    val placemark = mapViewRef?.map?.mapObjects?.addPlacemark(point)
                    placemark?.setIcon(ImageProvider.fromResource(context, android.R.drawable.ic_menu_myplaces))
                    myLocationPlacemark = placemark
                    Toast.makeText(context, "📍 Вы где-то здесь!", Toast.LENGTH_SHORT).show()
                    // The placemark lives for 2.5 seconds. Only whatever is in myLocationPlacemark
                    // at that moment is removed, which may be a placemark added by a later press.
                    delay(2500L)
                    myLocationPlacemark?.let { oldPlacemark ->
                        if (oldPlacemark.isValid) {
                            mapViewRef?.map?.mapObjects?.remove(oldPlacemark)
                        }
                    }
                    myLocationPlacemark = null
                } catch (e: Exception) {
                    // Any exception from the location client or the map calls ends up here as a
                    // log entry and a generic toast.
                    Log.e("TALK_SCREEN", "Ошибка геолокации: ${e.message}", e)
                    Toast.makeText(context, "Ошибка определения местоположения", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Re-applies night mode whenever isDark changes and publishes the MapView through
        // mapViewRef for the code that reads the reference.
        LaunchedEffect(mapView, isDark) {
            mapView.map.isNightModeEnabled = isDark
            mapViewRef = mapView
        }

        val isFirstLoad = remember { mutableStateOf(true) }
        // Runs once per entry into the composition and receives the state holders, so the work it
        // does can write back into this screen's state.
        LaunchedEffect(Unit) {
            loadInitialLocation(mapView, context, scope, talksState, selectedTalkState, newTalkPointState, showAddDialogState, inputListener, isFirstLoad, cachedLocationState)
        }

        // Точка из push-уведомления: карта встаёт на неё, метки перезагружаются
        LaunchedEffect(targetCoords) {
            // A null targetCoords does nothing. Otherwise the camera moves at zoom 16 over 0.5 s
            // and the markers reload.
            targetCoords?.let { (lat, lon) ->
                mapView.map.move(CameraPosition(Point(lat, lon), 16f, 0f, 0f), Animation(Animation.Type.SMOOTH, 0.5f), null)
                loadTalks()
            }
        }

        LaunchedEffect(Unit) {
            // Receives mapViewRefState rather than its current value, so it can see the MapView
            // after the effect above assigns it.
            collectPushFlow(mapViewRefState, scope, mapView, talksState, selectedTalkState, newTalkPointState, showAddDialogState, inputListener)
        }

        // Time of the last successful add, in epoch ms. Its start value of 0 lets the first add
        // through the cooldown.
        var lastAddTime by remember { mutableStateOf(0L) }

        // Validates and posts a new report at newTalkPoint. Every early exit also closes the
        // dialog and clears the point, so a rejected attempt needs a new map tap to retry.
        fun addTalk(text: String, iconType: String, photos: List<String> = emptyList(), fuelType: String = "") {
            val point = newTalkPoint
            // A null point means the dialog was opened without a tapped location; it is closed
            // instead of posting.
            if (point == null) {
                Toast.makeText(context, "Ошибка: не выбрана точка", Toast.LENGTH_SHORT).show()
                showAddDialog = false
                newTalkPoint = null
                return
            }
            val now = System.currentTimeMillis()
            // Two-minute cooldown. For example, 30 500 ms after the last add, (now - lastAddTime)
            // / 1000 is 30, so the toast says to wait 90 seconds.
            if (now - lastAddTime < 120_000L) {
                Toast.makeText(context, "⏳ Подожди ${(120 - (now - lastAddTime) / 1000).toInt()} сек", Toast.LENGTH_SHORT).show()
                showAddDialog = false
                newTalkPoint = null
                return
            }
            val spamReplies = listOf(
                "🤖 Роботы не проходят!",
                "👮 Гаишник обиделся и ушёл",
                "💀 Спам убил карму",
                "Модератор уже в пути 🧹",
                "Клоуны в цирке 🤡",
                " Кузнечик не допрыгнул 🦗"
            )

            // The spam check runs after the cooldown, so spam rejected inside the window gets the
            // cooldown toast, not a joke reply.
            if (isSpam(text)) {
                Toast.makeText(context, spamReplies.random(), Toast.LENGTH_LONG).show()
                showAddDialog = false
                newTalkPoint = null
                return
            }
            // The dialog closes and the point clears before the network call starts; the finally
            // block repeats this for the coroutine path.
            showAddDialog = false
            newTalkPoint = null
            scope.launch {
                isLoading = true
                try {
                    // For police and accident reports the geocoded address is prepended as
                    // "address - text". Any geocoding failure, blank address or exception keeps
                    // the original text, and the report is still posted.
                    var finalText = text
                    // Для ДПС и ДТП к тексту добавляется адрес точки
                    if (iconType == "police") {
                        try {
                            val response = MainActivity.apiService.geocode(point.latitude, point.longitude)
                            if (response.isSuccessful && response.body()?.status == "ok") {
                                val address = response.body()?.address
                                if (!address.isNullOrBlank()) {
                                    finalText = "$address - $text"
                                    println("📍 ДПС: адрес получен: $address")
                                    println("📝 Итоговый текст: $finalText")
                                } else {
                                    println("❌ ДПС: адрес пустой")
                                }
                            } else {
                                println("❌ ДПС: ошибка геокодирования: ${response.message()}")
                            }
                        } catch (e: Exception) {
                            println("❌ ДПС: исключение при геокодировании: ${e.message}")
                        }
                    }
                    if (iconType == "accident") {
                        try {
                            val response = MainActivity.apiService.geocode(point.latitude, point.longitude)
                            if (response.isSuccessful && response.body()?.status == "ok") {
                                val address = response.body()?.address
                                if (!address.isNullOrBlank()) {
                                    finalText = "$address - $text"
                                    println("📍 ДПС: адрес получен: $address")
                                    println("📝 Итоговый текст: $finalText")
                                } else {
                                    println("❌ ДПС: адрес пустой")
                                }
                            } else {
                                println("❌ ДПС: ошибка геокодирования: ${response.message()}")
                            }
                        } catch (e: Exception) {
                            println("❌ ДПС: исключение при геокодировании: ${e.message}")
                        }
                    }
                    // Sends the raw base64 photo strings and the comma-joined fuel string exactly
                    // as AddTalkDialog built them.
                    val request = AddTalkRequest(point.latitude, point.longitude, finalText, deviceId, iconType, photos, fuelType)
                    val response = MainActivity.apiService.addTalk(request)
                    // Only a successful HTTP response whose body status is "ok" counts as success.
                    // That starts the cooldown and reloads the markers.
                    if (response.isSuccessful && response.body()?.status == "ok") {
                        Toast.makeText(context, "✅ Метка добавлена!", Toast.LENGTH_SHORT).show()
                        lastAddTime = System.currentTimeMillis()
                        loadTalks()
                    } else {
                        // Shows the server's msg when the body has one, otherwise a fixed fallback
                        // text.
                        val msg = response.body()?.msg ?: "Неизвестная ошибка сервера"
                        Toast.makeText(context, "❌ $msg", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка: ${MainActivity.getFriendlyError(e)}", Toast.LENGTH_LONG).show()
                } finally {
                    isLoading = false
                    showAddDialog = false
                    newTalkPoint = null
                }
            }
        }

        // Deletes by talk id, sending this device's id with it. The list reloads only on success.
        fun deleteTalk(talkId: String) {
            scope.launch {
                try {
                    val response = MainActivity.apiService.deleteTalk(DeleteTalkRequest(talkId, deviceId))
                    if (response.isSuccessful && response.body()?.status == "ok") {
                        Toast.makeText(context, "🗑 Метка удалена", Toast.LENGTH_SHORT).show()
                        loadTalks()
                    } else {
                        Toast.makeText(context, "❌ Не удалось удалить", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка: ${MainActivity.getFriendlyError(e)}", Toast.LENGTH_SHORT).show()
                }
                // Runs after both success and failure, so the selected-talk dialog always closes
                // once the request finishes.
                selectedTalk = null
            }
        }

        LaunchedEffect(Unit) {
            // Последнее известное местоположение для быстрого перехода
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Fills the cache in the background. A null lastLocation leaves it unset, and then
                // the first button press waits for a fresh fix.
                LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                    if (location != null) {
                        cachedLocation = Pair(location.latitude, location.longitude)
                    }
                }
            }
        }

        LaunchedEffect(Unit) {
            // Периодическое обновление меток
            while (isAutoRefresh) {
                // Refreshes every 60 s while the screen is in composition. The loop is cancelled
                // with the effect when the screen leaves.
                delay(60_000L)
                loadTalks()
            }
        }

        // The list is pinned to the top at zIndex 1 and the button at zIndex 2, so both draw above
        // the full-screen map declared between them.
        Box(Modifier.fillMaxSize()) {
            // ── Список сообщений — высота 30% экрана ──
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp))
                    .animateContentSize()
                    .zIndex(1f)
            ) {
                FixedScaleContent {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { isListExpanded = !isListExpanded }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "💬 Сообщения (${talks.size})",
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.weight(1f)
                        )
                        Text(if (isListExpanded) "▲" else "▼")
                    }
                }
                // Collapsed by default. The header row toggles it, and its count reflects
                // talks.size even while collapsed.
                if (isListExpanded) {
                    if (talks.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().heightIn(max = messageListHeight).padding(16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "Нет активных сообщений\nНажмите на карту, чтобы добавить",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = messageListHeight),
                            contentPadding = PaddingValues(6.dp, 8.dp),
                            verticalArrangement = Arrangement.spacedBy(0.dp)
                        ) {
                            // Tapping a card moves the camera to that talk at zoom 16 and opens
                            // the same dialog a placemark tap would open.
                            items(talks) { talk ->
                                TalkCardItem(talk = talk, onClick = {
                                    mapViewRef?.map?.move(
                                        CameraPosition(Point(talk.lat, talk.lon), 16f, 0f, 0f),
                                        Animation(Animation.Type.SMOOTH, 0.8f),
                                        null
                                    )
                                    selectedTalk = talk
                                })
                            }
                        }
                    }
                }
            }

            // ── Карта — на весь экран под списком ──
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

            // ── Кнопка «моё местоположение» поверх карты ──
            FloatingActionButton(
                onClick = { moveToMyLocation() },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp)
                    .zIndex(2f),
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.primary
            ) { Text("📍") }
        }

        // ── Диалог добавления сообщения ──
        if (showAddDialog && newTalkPoint != null) {
            // The condition above checks newTalkPoint for null in the same frame, which is what
            // lets the !! here pass. Dismissing reloads the markers.
            AddTalkDialog(
                point = newTalkPoint!!,
                isLoading = isLoading,
                onDismiss = { showAddDialog = false; newTalkPoint = null; loadTalks() },
                onAdd = { text, iconType, photos, fuel ->
                    addTalk(text, iconType, photos, fuel)
                }
            )
        }

        // ── Диалог выбранного сообщения ──
        selectedTalk?.let { talk ->
            val isVoting = remember { mutableStateOf(false) }
            // These remembers belong to the selectedTalk branch. They are discarded when
            // selectedTalk returns to null, so the next opened talk starts with no photos, vote
            // result or location.
            val photoBitmaps = remember { mutableStateOf<List<Bitmap>?>(null) }
            val isLoadingPhotos = remember { mutableStateOf(false) }
            val voteResult = remember { mutableStateOf("") }
            val showFullPhoto = remember { mutableStateOf(false) }
            val userLocationState = remember { mutableStateOf<Pair<Double, Double>?>(null) }
            var userLocation by userLocationState
            val dialogScope = rememberCoroutineScope()

            LaunchedEffect(Unit) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                        if (location != null) {
                            userLocation = Pair(location.latitude, location.longitude)
                        }
                    }
                }
            }

            // A distance of -1.0 stands for an unknown user location. isNearby then stays false,
            // because it requires a non-negative value.
            val distanceKm = if (userLocation != null) {
                val (userLat, userLon) = userLocation!!
                haversine(userLat, userLon, talk.lat, talk.lon)
            } else -1.0
            // Nearby means 0 to 1.0 km inclusive from the talk, measured with haversine from the
            // last known location.
            val isNearby = distanceKm >= 0.0 && distanceKm <= 1.0
            // A null voters map counts as not voted, because the comparison with true fails for
            // null.
            val hasVoted = talk.voters?.containsKey(deviceId) == true
            // Computed once per recomposition, so the remaining time shown in the dialog changes
            // only when the dialog recomposes.
            val remainingHours = getRemainingHours(talk)

            // Both closing paths reload the markers after clearing the selection.
            AlertDialog(
                onDismissRequest = { selectedTalk = null; loadTalks() },
                confirmButton = {
                    TextButton(onClick = { selectedTalk = null; loadTalks() }) { Text("Закрыть") }
                },
                dismissButton = {
                    if (talk.device_id == deviceId) {
                        // The delete button appears only for talks whose device_id equals this
                        // device's id.
                        TextButton(onClick = { deleteTalk(talk.id) }) { Text("🗑 Удалить") }
                    }
                },
                title = { Text(getTalkTypeLabel(talk.icon_type)) },
                text = {
                    TalkScreenItemContent(
                        talk, deviceId, hasVoted, isNearby, remainingHours, dialogScope, photoBitmaps, isLoadingPhotos, showFullPhoto,
                        scope, mapViewRef, talksState, selectedTalkState, newTalkPointState, showAddDialogState, inputListener,
                        voteResult, isVoting, userLocationState, context, cachedLocationState
                    ).Content()
                }
            )
        }

        // ── Диалог включения GPS ──
        if (showGpsDialog) {
            // Confirm opens the location settings first and then hides the dialog. Cancel and
            // outside taps only hide it.
            AlertDialog(
                onDismissRequest = HideGpsDialog(showGpsDialogState),
                confirmButton = {
                    TextButton(onClick = {
                        OpenLocationSettings(context)()
                        showGpsDialog = false
                    }) { Text("Включить") }
                },
                dismissButton = {
                    TextButton(onClick = HideGpsDialog(showGpsDialogState)) { Text("Отмена") }
                },
                title = { Text("GPS выключен") },
                text = { Text("Включите GPS, чтобы определить местоположение") }
            )
        }

        // Keyed on lifecycleOwner, so the effect is disposed and set up again if the owner
        // changes.
        DisposableEffect(lifecycleOwner, effect = MapViewLifecycleEffect(lifecycleOwner, mapView, scope))
    }
}

// Ищет ссылки, домены, почту, телефоны и рекламные слова
fun isSpam(text: String): Boolean {
    val normalized = text
        .replace(" ", "")
        .replace("-", "")
        .replace("(", "")
        .replace(")", "")
        .replace(".", "")
        .replace("dot", "")
        .replace("точка", "")
        .replace("*", "")
        .replace("_", "")
        .lowercase()
    val domains = listOf(
        "ru", "com", "net", "org", "рф", "su", "io", "xyz", "me", "tk",
        "cc", "pw", "top", "win", "pro", "biz", "info", "mobi"
    )
    // Each domain string is matched anywhere in the normalized text, with or without a preceding
    // dot.
    for (domain in domains) {
        if (normalized.contains(".$domain") || normalized.contains(domain)) {
            return true
        }
    }
    // Link prefixes and messenger or social short links are matched on the normalized text.
    if (Regex("https?://|www\\.?|t\\.me/|wa\\.me/|vk\\.com/|ok\\.ru/").containsMatchIn(normalized)) {
        return true
    }
    // Any "word@word" shape counts, even after the dots are stripped, for example "user@mailru".
    if (Regex("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+").containsMatchIn(normalized)) {
        return true
    }
    // Every digit in the text is joined before counting, so ten or more digits count as a phone
    // number even when they are spread across separate numbers in the message.
    if (Regex("\\d{10,}").containsMatchIn(Regex("[^0-9]").replace(normalized, ""))) {
        return true
    }
    val spamWords = listOf(
        "купить", "продам", "продаю", "заработок", "заработать", "доход", "акци",
        "скидк", "распродаж", "кредит", "займ", "микрозайм", "дешево", "бесплатно",
        "толькосегодня", "успей", "жми", "переходи", "подпишись", "subscribe", "follow", "like",
        "бесплатный", "заработка", "инвестиц", "пассивный", "прибыль", "биржа",
        "крипто", "биткоин", "btc", "eth", "токен", "обменник", "казино", "ставки",
        "букмекер", "выигрыш", "джекпот", "18+", "эскорт", "интим", "знакомства",
        "девушки", "взлома", "хакер", "слив", "база", "пробив"
    )
    // Substring matches on word stems, so inflected forms such as "скидки" or "акция" are caught
    // by "скидк" and "акци".
    for (word in spamWords) {
        if (normalized.contains(word)) {
            return true
        }
    }
    return false
}

/**
 * Lifetime left on a report, in hours. This is current_hours minus the hours since timestamp,
 * floored at zero.
 */
fun getRemainingHours(talk: TalkItem): Double {
    return try {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
        // The timestamp is parsed in the device's default time zone. An unparseable string throws
        // and the catch returns the full current_hours, while a null parse result gives createdMs
        // 0 and therefore 0 hours.
        val createdMs = formatter.parse(talk.timestamp)?.time ?: 0L
        val elapsedHours = (System.currentTimeMillis() - createdMs) / (1000.0 * 60 * 60)
        // For example, current_hours 3.0 created 1.5 h ago leaves 1.5, and created 4 h ago leaves
        // 0.0.
        Math.max(talk.current_hours - elapsedHours, 0.0)
    } catch (_: Exception) { talk.current_hours }
}

/**
 * Truncates rather than rounds. For example, 1.75 gives "1ч 45мин", 0.5 gives "30мин" and 0.0
 * gives "0мин".
 */
fun formatHours(hours: Double): String {
    val h = hours.toInt()
    val m = ((hours - h) * 60).toInt()
    return if (h > 0) "${h}ч ${m}мин" else "${m}мин"
}

/**
 * One row of the collapsible list, showing the type emoji with the text and the remaining
 * lifetime.
 */
@Composable
fun TalkCardItem(talk: TalkItem, onClick: () -> Unit) {
    FixedScaleContent {
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .animateContentSize(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.95f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("${getTalkEmoji(talk.icon_type)} ${talk.text}", style = MaterialTheme.typography.bodyMedium)
                // Reads the clock but no observable state, so the countdown updates only when the
                // card recomposes, for example after a reload replaces talks.
                Text(
                    "⏳ ${formatHours(getRemainingHours(talk))}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Great-circle distance in kilometres on a sphere of radius 6371 km, with inputs in degrees. For
 * example, one degree of latitude along a meridian gives about 111.19 km.
 */
internal fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val R = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
    // Using atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return R * c
}

// Достаёт координаты из ссылки вида [текст](https://www.google.com/maps?q=lat,lon)
private fun extractCoords(text: String): Pair<Double, Double>? {
    val result = Regex("\\[.*?\\]\\(https://www\\.google\\.com/maps\\?q=([\\d.-]+),([\\d.-]+)\\)").find(text)
    return if (result != null) {
        Pair(result.groupValues[1].toDouble(), result.groupValues[2].toDouble())
    } else null
}

// Загружает метки и активные заявки ленты, затем перерисовывает карту
fun loadTalks(
    scope: CoroutineScope, mapView: MapView, talks: MutableState<List<TalkItem>>, selectedTalk: MutableState<TalkItem?>,
    newTalkPoint: MutableState<Point?>, showAddDialog: MutableState<Boolean>, currentInputListener: MutableState<InputListener?>
): Job {
    // Launches in the given scope and returns the Job, so callers can wait for it or cancel it.
    // Both requests share one try block, so an exception in either one skips the state update and
    // the marker redraw.
    return scope.launch {
        try {
            val allTalks = mutableListOf<TalkItem>()
            // A failed call or a status other than "ok" just contributes no talks, and the feed is
            // still fetched.
            val talksResponse = MainActivity.apiService.getTalks()
            if (talksResponse.isSuccessful && talksResponse.body()?.status == "ok") {
                allTalks.addAll(talksResponse.body()?.talks ?: emptyList())
            }
            val feedResponse = MainActivity.apiService.getFeed(50)
            if (feedResponse.isSuccessful && feedResponse.body()?.status == "ok") {
                // Only feed items with status "active" and a parsable map link in location_text
                // become markers. They are shown as "help" talks with a 🆘 prefix and an empty fuel
                // type.
                feedResponse.body()?.items
                    ?.filter { it.status == "active" }
                    ?.forEach { item ->
                        val coords = extractCoords(item.location_text)
                        if (coords != null) {
                            allTalks.add(
                                TalkItem(
                                    item.id,
                                    coords.first,
                                    coords.second,
                                    text = "🆘 " + item.description,
                                    icon_type = "help",
                                    timestamp = item.date_formatted,
                                    date_formatted = item.date_formatted,
                                    fuel_type = ""
                                )
                            )
                        }
                    }
            }
            // Replaces the whole list, then redraws the markers from that same list so the map and
            // the list never diverge.
            talks.value = allTalks.sortedWith(TalksByTimestampDescending())
            updateMapMarkers(
                mapView,
                talks.value,
                SelectTalkAction(selectedTalk),
                PickTalkPointAction(newTalkPoint, showAddDialog),
                currentInputListener.value,
                SetInputListenerAction(currentInputListener)
            )
        } catch (e: Exception) {
            Log.e("TALK_SCREEN", "❌ Ошибка: ${e.message}", e)
        }
    }
}

/**
 * Rebuilds the map from scratch on each call: all objects, the single input listener and one
 * placemark with a tap listener per talk.
 */
private fun updateMapMarkers(mapView: MapView, talks: List<TalkItem>, onTalkClick: (TalkItem) -> Unit, onMapTap: (Point) -> Unit, currentInputListener: InputListener?, onNewInputListener: (InputListener) -> Unit) {
    val collection = mapView.map.mapObjects
    collection.clear()
    // Removing the previous listener first keeps exactly one input listener on the map across
    // reloads, so a tap never fires twice.
    currentInputListener?.let { mapView.map.removeInputListener(it) }
    val newListener = object : InputListener {
        override fun onMapTap(map: com.yandex.mapkit.map.Map, point: Point) { onMapTap.invoke(point) }
        // A long tap picks a point the same way a short tap does.
        override fun onMapLongTap(map: com.yandex.mapkit.map.Map, point: Point) { onMapTap.invoke(point) }
    }
    mapView.map.addInputListener(newListener)
    onNewInputListener(newListener)
    // MapKit holds tap listeners weakly: the map view keeps this drawing's listeners
    val tapListeners = mutableListOf<MapObjectTapListener>().also { mapView.tag = it }
    for (talk in talks) {
        val placemark = collection.addPlacemark(
            Point(talk.lat, talk.lon),
            ImageProvider.fromBitmap(createTalkMarker(talk.icon_type))
        )
        // Each listener is kept in tapListeners as well as attached. Returning true reports the
        // tap as handled by this placemark.
        placemark.addTapListener(MapObjectTapListener { _, _ -> onTalkClick(talk); true }.also(tapListeners::add))
    }
}

/**
 * Draws the type emoji into a 48×48 ARGB bitmap used as a placemark icon.
 */
private fun createTalkMarker(type: String): Bitmap {
    val emoji = getTalkEmoji(type)
    val size = 48
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.White.toArgb()
    // The text size is 36 px, which is 0.75 of 48. The text is centred horizontally with its
    // baseline at 36 px, 12 px below the middle.
    textSize = size * 0.75f
    textAlign = Paint.Align.CENTER
    typeface = Typeface.DEFAULT_BOLD
}
    canvas.drawText(emoji, size / 2f, size / 2f + 12, paint)
    return bitmap
}

/**
 * Any unknown type falls back to the message emoji.
 */
private fun getTalkEmoji(type: String): String = when (type) {
    "message" -> "💬"; "accident" -> "💥"; "camera" -> "📷"
    "danger" -> "⚠️"; "police" -> "👮"; "fuel" -> "⛽"; "help" -> "🆘"
    else -> "💬"
}

/**
 * Unknown types get the message label. "help" is listed here although AddTalkDialog never offers
 * it; such talks come from feed items in loadTalks.
 */
private fun getTalkTypeLabel(type: String): String = when (type) {
    "message" -> "💬 Сообщение"; "accident" -> "💥 ДТП"
    "camera" -> "📷 Камера"; "danger" -> "⚠️ Опасно"
    "police" -> "👮 МДПС"; "fuel" -> "⛽ Топливо"; "help" -> "🆘 Нужна помощь!"
    else -> "💬 Сообщение"
}

/**
 * Collects the text, type, photos and fuel selection and passes them to onAdd. Its own state lives
 * only while the dialog is shown.
 */
@Composable
private fun AddTalkDialog(point: Point, isLoading: Boolean, onDismiss: () -> Unit, onAdd: (String, String, List<String>, String) -> Unit) {
    FixedScaleContent {
        val messageText = remember { mutableStateOf("") }
        val selectedFuels = remember { mutableStateOf(emptySet<String>()) }
        val fuelTypes = listOf("АИ-92", "АИ-95", "АИ-98", "ДТ", "Газ")
        val selectedIconType = remember { mutableStateOf("message") }
        val context = LocalContext.current
        val selectedImages = remember { mutableStateListOf<Uri>() }
        var photos by remember { mutableStateOf<List<String>>(emptyList()) }

        // Keyed on a copy of the list, so it re-runs after each pick and re-encodes every selected
        // image. Nulls from uriToBase64 are dropped. The LocalContext must be an Activity, or the
        // cast throws.
        LaunchedEffect(selectedImages.toList()) {
            photos = selectedImages.mapNotNull { MainActivity.uriToBase64(context as Activity, it) }
        }

        // New picks are appended to earlier ones, so choosing images twice keeps both batches.
        val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            selectedImages.addAll(uris)
        }

        val iconTypes = listOf(
            IconTypeInfo("message", "💬", "Сообщение"),
            IconTypeInfo("danger", "⚠️", "Опасно"),
            IconTypeInfo("camera", "📷", "Камера"),
            IconTypeInfo("accident", "💥", "ДТП"),
            IconTypeInfo("police", "👮", "МДПС"),
            IconTypeInfo("fuel", "⛽", "Топливо")
        )

        // Outside taps are ignored while isLoading, and the ✕ button is disabled in the same case.
        AlertDialog(
            onDismissRequest = { if (!isLoading) onDismiss() },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (messageText.value.isBlank()) {
                            // Blank or whitespace-only text only shows a toast and keeps the
                            // dialog open.
                            Toast.makeText(context, "Введите текст сообщения", Toast.LENGTH_SHORT).show()
                        } else {
                            // The fuel set is joined with ", ", so {"АИ-92", "ДТ"} becomes "АИ-92,
                            // ДТ" and an empty set becomes "".
                            onAdd(messageText.value, selectedIconType.value, photos, selectedFuels.value.joinToString(", "))
                        }
                    },
                    enabled = !isLoading
                ) { Text(if (isLoading) "..." else "Добавить") }
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Новая метка", modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss, enabled = !isLoading) { Text("✕") }
                }
            },
            text = {
                AddTalkDialogContent(
                    point, isLoading, selectedImages, messageText, imagePickerLauncher,
                    context, iconTypes, selectedIconType, fuelTypes, selectedFuels
                )
            }
        )
    }
}

/**
 * A 56 dp tile for one report type. When selected it uses primaryContainer with a 2 dp primary
 * border, otherwise surfaceVariant with a 1 dp outline border.
 */
@Composable
internal fun IconTypeCard(type: IconTypeInfo, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FixedScaleContent {
        Card(
            onClick = onClick,
            modifier = modifier.height(56.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            ),
            border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Text("${type.emoji} ${type.label}", style = MaterialTheme.typography.labelSmall)
        }
    }
}
