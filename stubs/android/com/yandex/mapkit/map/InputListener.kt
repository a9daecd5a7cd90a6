// Stand-in for Yandex MapKit's InputListener: taps and long taps on the map where no placemark took them.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

interface InputListener {
    fun onMapTap(map: Map, point: Point)
    fun onMapLongTap(map: Map, point: Point)
}
