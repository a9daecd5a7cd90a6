/*
 * Holds a device ID, text, timestamp and formatted date, all as strings.
 */
package org.pelbevo.autohelpvrn

data class TalkComment(
    val device_id: String,
    val text: String,
    val timestamp: String,
    val date_formatted: String
)
