// Stand-in for Yandex MapKit's MapObjectCollection (the map's mapObjects): the placemarks on the map,
// in the order they were added (later ones are drawn on top).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider

class MapObjectCollection internal constructor(private val onChange: () -> Unit) {
    private val items = mutableListOf<PlacemarkMapObject>()

    val placemarks: List<PlacemarkMapObject> get() = items.toList()

    fun addPlacemark(point: Point): PlacemarkMapObject = add(PlacemarkMapObject(point, null, onChange))

    fun addPlacemark(point: Point, image: ImageProvider): PlacemarkMapObject =
        add(PlacemarkMapObject(point, image, onChange))

    fun remove(mapObject: MapObject) {
        if (items.remove(mapObject)) {
            mapObject.isValid = false
            onChange()
        }
    }

    fun clear() {
        items.forEach { it.isValid = false }
        items.clear()
        onChange()
    }

    private fun add(placemark: PlacemarkMapObject): PlacemarkMapObject {
        items += placemark
        onChange()
        return placemark
    }
}
