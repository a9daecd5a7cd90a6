/*
 * Pairs a status string with a total count and FeedItem list.
 */
package org.pelbevo.autohelpvrn

data class FeedResponse(
    val status: String,
    val total: Int,
    val items: List<FeedItem>
)
