/*
 * Polls the fused location provider for its last known location until localLocation holds a value,
 * then writes that fix into three shared Compose states. isChecking is true while polling runs,
 * and refresh suspends between attempts, so it must be called from a coroutine.
 */
package org.pelbevo.autohelpvrn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Получает свежие координаты GPS с ожиданием появления координат.
 * При успехе обновляет state-переменные (localLocation, userLocation, cachedLocation).
 */
internal class LocationRefresher(
    private val context: Context,
    private val isChecking: MutableState<Boolean>,
    private val localLocation: MutableState<Pair<Double, Double>?>,
    private val userLocation: MutableState<Pair<Double, Double>?>,
    private val cachedLocation: MutableState<Pair<Double, Double>?>
) {
    suspend fun refresh() {
        // Without fine location permission nothing changes and isChecking is never set.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        isChecking.value = true
        val flp = LocationServices.getFusedLocationProviderClient(context)
        // The only way out is localLocation becoming non-null, from a fix below or a write
        // elsewhere; if it is already set on entry, isChecking just flips true then false.
        while (localLocation.value == null) {
            delay(1_000)
            try {
                // A lookup slower than 1.5 s, or a null last location when no fix exists yet,
                // leaves the states unchanged, and the loop tries again a second later.
                val loc = withTimeoutOrNull(1_500) { flp.lastLocation.await() }
                if (loc != null) {
                    // Writing localLocation is what ends the loop.
                    localLocation.value = Pair(loc.latitude, loc.longitude)
                    userLocation.value = Pair(loc.latitude, loc.longitude)
                    cachedLocation.value = Pair(loc.latitude, loc.longitude)
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        isChecking.value = false
    }
}
