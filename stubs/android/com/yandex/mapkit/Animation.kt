// Stand-in for Yandex MapKit's Animation: how a camera move is animated. The stand-in map moves at once,
// so the type and duration are only carried along.
package com.yandex.mapkit

class Animation(val type: Type, val duration: Float) {
    /**
     * MapKit also has LINEAR.
     */
    enum class Type { SMOOTH }
}
