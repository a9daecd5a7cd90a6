// Stand-in for Yandex MapKit's MapObjectTapListener: a tap on a map object; true means it was handled.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}
