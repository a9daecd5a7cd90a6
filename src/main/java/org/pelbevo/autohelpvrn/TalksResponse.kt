/*
 * Pairs a status string with a list of TalkItem entries; the list itself cannot be null.
 */
package org.pelbevo.autohelpvrn

data class TalksResponse(
    val status: String,
    val talks: List<TalkItem>
)
