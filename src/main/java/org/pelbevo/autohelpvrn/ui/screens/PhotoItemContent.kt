/*
 * Draws one photo of a horizontal row as a 250×200dp box with 8dp rounded corners. It passes the
 * string at the given index of the photo state to Base64Image.
 */
package org.pelbevo.autohelpvrn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import org.pelbevo.autohelpvrn.Base64Image

internal class PhotoItemContent(
    private val photos: MutableState<List<String>>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within the current photo list. PhotoRowContent sizes the row from the
        // same state, so the indexes line up.
        Base64Image(
            base64String = readPhotos(photos)[index],
            modifier = Modifier
                .width(250.dp)
                .height(200.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
        )
    }
}
