// Stand-in for Yandex MapKit's MapObject: something placed on the map; it stops being valid once removed.
package com.yandex.mapkit.map

abstract class MapObject {
    var isValid: Boolean = true
        internal set
}
