/*
 * Returns a vote result; the numeric fields default to zero, so an omitted value looks the same as
 * a real zero.
 */
package org.pelbevo.autohelpvrn

data class VoteTalkResponse(
    val status: String,
    val msg: String,
    val current_hours: Double = 0.0,
    val remaining_hours: Double = 0.0,
    val total_votes: Int = 0
)
