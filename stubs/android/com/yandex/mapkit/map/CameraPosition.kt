// Stand-in for Yandex MapKit's CameraPosition: where the map looks (target), at what zoom, turn and tilt.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

data class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)
