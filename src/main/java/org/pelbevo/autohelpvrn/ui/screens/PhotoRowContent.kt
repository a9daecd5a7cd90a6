/*
 * Fills a lazy row with one PhotoItemContent per photo. The count comes from the photo state when
 * the row is built.
 */
package org.pelbevo.autohelpvrn.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class PhotoRowContent(
    private val photos: MutableState<List<String>>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyRow: LazyListScope) {
        // No key is passed, so photos are tracked by position.
        lazyRow.items(
            count = readPhotos(photos).size,
            itemContent = { index -> with(PhotoItemContent(photos)) { invoke(index) } }
        )
    }
}
