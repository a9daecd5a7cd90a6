package org.pelbevo.autohelpvrn

/**
 * Only city has a default; the other nullable fields still need values when constructed in Kotlin.
 */
data class CurrentWeatherResponse(
    val status: String,
    // Необязательное поле
    val city: String? = null,
    val temp: Int?,           // Температура тоже может отсутствовать
    val condition: String?,   // Текстовое описание
    val icon: String?,        // Код иконки
    val time: String?         // Время замера
)
