// Stand-in for Google Play services location's LocationServices: hands out the fused location client
// (the stand-in one, which reads the platform LocationManager).
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
