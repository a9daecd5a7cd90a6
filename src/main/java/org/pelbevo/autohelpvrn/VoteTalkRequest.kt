/*
 * Carries a vote on the talk with this id, together with the device_id and position; every field
 * is required.
 */
package org.pelbevo.autohelpvrn

data class VoteTalkRequest(
    val id: String,
    val device_id: String,
    val vote: String,
    val lat: Double,
    val lon: Double
)
