// Stand-in for Yandex MapKit's PlacemarkMapObject: an icon at a point, with tap listeners, which it holds
// weakly as MapKit does (the caller keeps them). Without an icon the stand-in MapView draws a small dot.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider
import java.lang.ref.WeakReference

class PlacemarkMapObject internal constructor(
    val geometry: Point,
    icon: ImageProvider?,
    private val onChange: () -> Unit
) : MapObject() {
    var icon: ImageProvider? = icon
        private set
    private val tapListeners = mutableListOf<WeakReference<MapObjectTapListener>>()

    fun setIcon(icon: ImageProvider) {
        this.icon = icon
        onChange()
    }

    fun addTapListener(listener: MapObjectTapListener) {
        tapListeners += WeakReference(listener)
    }

    /** Gives the tap to the listeners in turn; the first that returns true takes it. */
    internal fun tap(point: Point): Boolean = tapListeners.mapNotNull { it.get() }.any { it.onMapObjectTap(this, point) }
}
