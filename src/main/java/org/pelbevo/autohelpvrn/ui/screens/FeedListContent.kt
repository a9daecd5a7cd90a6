/*
 * Fills a lazy column with one FeedItemContent card per feed item, taking the list from the
 * feedItems state each time it runs.
 */
package org.pelbevo.autohelpvrn.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import org.pelbevo.autohelpvrn.FeedItem

internal class FeedListContent(
    private val feedItems: MutableState<List<FeedItem>>,
    private val context: Context,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        val items = readFeedItems(feedItems)
        // With no key, items are identified by position. NullContentType gives every row the same
        // null content type.
        lazyColumn.items(
            count = items.size,
            key = null,
            contentType = ContentTypeAt(NullContentType, items),
            itemContent = { index -> with(FeedItemContent(items, context)) { invoke(index) } }
        )
    }
}
