// Stand-in for Google Play services location's Priority: how precise a requested fix should be.
package com.google.android.gms.location

object Priority {
    /**
     * The real class also has balanced, low-power and passive levels.
     */
    const val PRIORITY_HIGH_ACCURACY = 100
}
