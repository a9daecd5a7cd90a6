/*
 * Body for posting a talk at coordinates; photos and fuel type are optional.
 */
package org.pelbevo.autohelpvrn

data class AddTalkRequest(
    val lat: Double,
    val lon: Double,
    val text: String,
    val device_id: String,
    val icon_type: String,
    val photos: List<String>? = null,
    val fuel_type: String = ""
)
