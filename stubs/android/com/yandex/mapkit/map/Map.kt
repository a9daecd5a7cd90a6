// Stand-in for Yandex MapKit's Map: the camera, the placemarks, the input listeners and night mode of
// a MapView. Camera moves take effect at once (the animation is not played) and redraw the view.
package com.yandex.mapkit.map

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point

class Map internal constructor(private val onChange: () -> Unit) {
    var cameraPosition: CameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set
    val mapObjects = MapObjectCollection(onChange)
    private val inputListeners = mutableListOf<InputListener>()

    var isNightModeEnabled: Boolean = false
        set(value) {
            field = value
            onChange()
        }

    fun move(cameraPosition: CameraPosition) {
        this.cameraPosition = cameraPosition
        onChange()
    }

    /**
     * The callback is told true before this returns, whereas MapKit calls it when the animation
     * ends.
     */
    fun move(cameraPosition: CameraPosition, animation: Animation, cameraCallback: CameraCallback?) {
        move(cameraPosition)
        cameraCallback?.onMoveFinished(true)
    }

    fun addInputListener(inputListener: InputListener) {
        // Held strongly here, unlike MapKit, which does not retain input listeners.
        if (inputListener !in inputListeners) inputListeners += inputListener
    }

    fun removeInputListener(inputListener: InputListener) {
        inputListeners -= inputListener
    }

    internal fun tap(point: Point, long: Boolean) {
        inputListeners.toList().forEach {
            if (long) it.onMapLongTap(this, point) else it.onMapTap(this, point)
        }
    }
}
