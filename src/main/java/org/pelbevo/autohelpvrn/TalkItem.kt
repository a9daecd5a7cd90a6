/*
 * Holds one talk entry as an immutable record: a point given by lat and lon, its text, icon type,
 * timestamps, photos, hour counts, votes and optional comments.
 */
package org.pelbevo.autohelpvrn

/**
 * Of the optional fields, only voters and comments can be null, so readers must null-check them;
 * photos defaults to an empty list, and the numbers default to zero.
 */
data class TalkItem(
    val id: String,
    val lat: Double,
    val lon: Double,
    val address: String = "",
    val text: String,
    val icon_type: String,
    val timestamp: String,
    val date_formatted: String,
    val device_id: String = "",
    val photos: List<String> = emptyList(),
    val initial_hours: Double = 0.0,
    val current_hours: Double = 0.0,
    val total_votes: Int = 0,
    val voters: Map<String, String>? = null,
    val comments: List<TalkComment>? = null,
    val fuel_type: String = ""
)
