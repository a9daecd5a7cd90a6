package org.pelbevo.autohelpvrn.ui.screens

import androidx.compose.runtime.MutableState

import org.pelbevo.autohelpvrn.FeedItem

// Reads and writes of the feed's state holders, kept in one place for the feed's pieces.

/** The photos loaded for one card, as Base64 strings. */
internal fun readPhotos(photos: MutableState<List<String>>): List<String> = photos.value

/** Whether the card's photo row is open. */
internal fun readShowPhotos(showPhotos: MutableState<Boolean>): Boolean = showPhotos.value

/** Whether the card's photos are being fetched. */
internal fun readLoadingPhotos(isLoadingPhotos: MutableState<Boolean>): Boolean = isLoadingPhotos.value

/** The feed's items as last loaded. */
internal fun readFeedItems(feedItems: MutableState<List<FeedItem>>): List<FeedItem> = feedItems.value

/** Whether the card shows its contact. */
internal fun readShowNumber(showNumber: MutableState<Boolean>): Boolean = showNumber.value

/**
 * The one write among these helpers. It sets the same holder that readShowNumber reads, so any
 * composable reading it through that helper recomposes with the new value.
 */
internal fun writeShowNumber(showNumber: MutableState<Boolean>, value: Boolean) {
    showNumber.value = value
}
