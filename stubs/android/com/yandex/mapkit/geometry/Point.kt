// Stand-in for Yandex MapKit's Point: a geographic point in degrees.
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)
