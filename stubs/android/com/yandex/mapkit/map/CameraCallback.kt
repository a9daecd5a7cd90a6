// Stand-in for Yandex MapKit's CameraCallback: told when a camera move has finished.
package com.yandex.mapkit.map

fun interface CameraCallback {
    fun onMoveFinished(completed: Boolean)
}
