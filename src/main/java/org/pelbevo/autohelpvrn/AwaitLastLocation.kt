/*
 * Suspends on the fused client's last-known-location task and returns its result, which may be
 * null.
 */
package org.pelbevo.autohelpvrn

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.tasks.await

suspend fun awaitLastLocation(fusedLocationClient: FusedLocationProviderClient): Location? = fusedLocationClient.lastLocation.await()
