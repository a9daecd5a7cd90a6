/*
 * Hosts every tab in one Compose tree. onCreate builds the shared Retrofit ApiService, asks for
 * location and notification permissions, and sets a Scaffold: its bottom bar changes selectedTab
 * and its body shows the matching screen. A push intent carrying lat and lon, whether at start or
 * while running, moves to the talks tab and stores the point; points that arrive while running are
 * also emitted on pushFlow. The companion holds the service and the helpers the screens share:
 * error wording, location reads and image encoding.
 */
package org.pelbevo.autohelpvrn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.yandex.mobile.ads.nativeads.NativeAd
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.tasks.await
import org.pelbevo.autohelpvrn.ui.screens.FeedScreen
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The app's one activity: the tab bar (MainScreenContent) at the bottom and the chosen tab's
 * screen above it. A push notification opens it with screen/lat/lon extras: the talks map then
 * shows that point.
 */
class MainActivity : ComponentActivity() {
    internal val nativeAd = mutableStateOf<NativeAd?>(null)
    /**
     * An index into tabs and into the when below, which follow the same order; a new tab has to go
     * in at the same position in both.
     */
    private val selectedTab = mutableStateOf(0)
    private val targetCoords = mutableStateOf<Pair<Double, Double>?>(null)

    private val tabs = listOf(
        "📰" to "Лента",
        "🆘" to "Помощь",
        "📋" to "Мои заявки",
        "💬" to "Болталка",
        "📷" to "Камеры",
        "⚙️" to "Настройки",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before setContent, so every screen can read the lateinit apiService; reading it
        // before this assignment would throw.
        apiService = Retrofit.Builder()
            .baseUrl(getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        // Runs before setContent, so a launch from a push opens directly on the talks tab.
        pushPoint(intent)?.let { targetCoords.value = it }
        // The maps, the help form and votes read the device's place; pushes need notifications.
        val wanted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Asks for all three permissions if any one is missing. getCurrentLocation checks the
        // permission again at each call, so a refusal just makes it return null.
        if (wanted.any { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, wanted, 1)
        }

        setContent {
            val isDark = isSystemInDarkTheme()
            MaterialTheme(colorScheme = if (isDark) darkColorScheme() else lightColorScheme()) {
                Scaffold(
                    bottomBar = {
                        MainScreenContent(
                            isDark, nativeAd, tabs, selectedTab,
                            if (isDark) Color.White else Color.Black
                        )()
                    }
                ) { padding ->
                    Box(Modifier.fillMaxSize().padding(padding)) {
                        // The else branch covers index 5, Settings, and any index outside the
                        // range.
                        when (selectedTab.value) {
                            0 -> FeedScreen()
                            1 -> HelpRequestScreen(onRequestSent = SelectMyRequestsTab(selectedTab))
                            2 -> MyRequestsScreen()
                            3 -> TalkScreen(isDark, targetCoords.value)
                            4 -> CamerasScreen(isDark)
                            else -> SettingsScreen()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without both extras leaves the tab and the point unchanged.
        val point = pushPoint(intent) ?: return
        targetCoords.value = point
        // tryEmit never suspends. With no collector the point is dropped, since there is no
        // replay; with collectors, up to 8 points can wait in the buffer before more are refused.
        // targetCoords keeps the latest point either way.
        pushEvents.tryEmit(point)
    }

    /** A push's point: switches to the talks map and gives lat/lon, or null for an ordinary start. */
    private fun pushPoint(intent: Intent?): Pair<Double, Double>? {
        // Both extras must be present; an extra of another type still reads as the 0.0 default.
        if (intent == null || !intent.hasExtra("lat") || !intent.hasExtra("lon")) return null
        selectedTab.value = TALKS_TAB
        return Pair(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lon", 0.0))
    }

    companion object {
        /**
         * Must match the position of the talks entry in tabs and branch 3 of the when.
         */
        private const val TALKS_TAB = 3

        lateinit var apiService: ApiService
            internal set

        private val pushEvents = MutableSharedFlow<Pair<Double, Double>>(extraBufferCapacity = 8)

        /** Points from push notifications that arrive while the activity runs. */
        val pushFlow: Flow<Pair<Double, Double>> = pushEvents

        /**
         * Maps unknown-host and refused connections to one offline message and timeouts to
         * another; any other error shows its own message, or a generic one when that is null.
         */
        fun getFriendlyError(e: Exception): String = when (e) {
            is UnknownHostException, is ConnectException -> "Нет связи с сервером. Проверьте интернет."
            is SocketTimeoutException -> "Сервер не отвечает, попробуйте позже."
            else -> e.message ?: "Неизвестная ошибка"
        }

        /** The device's current fix, or its last known one; null without permission or a fix. */
        suspend fun getCurrentLocation(activity: Activity): Location? {
            // Only fine location is checked; without it the call returns null without asking the
            // location client.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) return null
            val client = LocationServices.getFusedLocationProviderClient(activity)
            // Waits for a high-accuracy current fix first; if that comes back null, it falls back
            // to awaitLastLocation.
            return client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                ?: awaitLastLocation(client)
        }

        /** The last known fix as (lat, lon), as the talks map reads it on start. */
        suspend fun getUserLocation(context: Context): Pair<Double, Double>? =
            awaitLastLocation(LocationServices.getFusedLocationProviderClient(context))
                ?.let { Pair(it.latitude, it.longitude) }

        /** The picked image's bytes as Base64, the form the server keeps photos in. */
        fun uriToBase64(activity: Activity, uri: Uri): String? = try {
            // NO_WRAP keeps the Base64 on one line, and the whole file is read into memory. A null
            // stream gives null, and any read error is caught and also gives null.
            activity.contentResolver.openInputStream(uri)?.use {
                Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            null
        }
    }
}
