// Stand-in for Google Play services location's FusedLocationProviderClient. The real one forwards to
// Google Play services, which is absent here; this one answers from the platform LocationManager's
// last known fix (GPS, then network), null when there is none. Without a location permission the
// task fails with a SecurityException.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The last known fix of any provider, GPS first. */
    val lastLocation: Task<Location?>
        get() = fix(listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER), enabledOnly = false)

    /**
     * The last fix of the first enabled provider that has one (GPS first for high accuracy, network
     * first otherwise); null when none has. A cancelled token cancels the task.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        if (cancellationToken?.isCancellationRequested == true) return Tasks.forCanceled()
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // Any last known fix is returned however old, unlike the real client, which reuses only a
        // recent one and otherwise gets a new fix.
        return fix(if (priority == Priority.PRIORITY_HIGH_ACCURACY) providers else providers.reversed(), enabledOnly = true)
    }

    private fun fix(providers: List<String>, enabledOnly: Boolean): Task<Location?> {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return Tasks.forException(SecurityException("Location permission not granted"))
        val location = try {
            providers
                .filter { !enabledOnly || locationManager.isProviderEnabled(it) }
                .firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
        } catch (e: SecurityException) {
            return Tasks.forException(e)
        }
        return Tasks.forResult(location)
    }
}
