/*
 * Gathers device ID, phone, description, coordinates, optional address and photo strings; photos
 * default empty.
 */
package org.pelbevo.autohelpvrn

data class HelpRequest(
    val device_id: String, // Уникальный ID устройства
    val phone: String,
    val description: String,
    val lat: Double,
    val lon: Double,
    val address: String?,
    val photos: List<String> = emptyList()
)
