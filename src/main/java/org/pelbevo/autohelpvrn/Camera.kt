package org.pelbevo.autohelpvrn

// Модель данных для камер
data class Camera(
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val conditions: String,
    val violations: String
)
