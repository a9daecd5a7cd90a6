/*
 * One feed entry of display strings and a photo flag; the status fields default to null, and
 * photos and timestamp default to empty.
 */
package org.pelbevo.autohelpvrn

data class FeedItem(
    val id: String,
    val date_formatted: String,
    val location_text: String,
    val description: String,
    val contact_hidden: String,
    val has_photos: Boolean,

    // Необязательные поля со значениями по умолчанию
    val status: String? = null,
    val status_text: String? = null,
    val photos: List<String> = emptyList(),
    val timestamp: String = ""
)
