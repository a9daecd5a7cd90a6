/*
 * Draws the inside of a photo toggle button. While photos load it shows a small spinner. Otherwise
 * it shows an icon and a label that switch between the show and hide wording.
 */
package org.pelbevo.autohelpvrn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhotoButtonContent(
    private val isLoadingPhotos: MutableState<Boolean>,
    private val showPhotos: MutableState<Boolean>,
    private val photos: MutableState<List<String>>,
) {

    @Composable
    operator fun RowScope.invoke() {
        // Loading takes precedence, so the icon and label are hidden until the loading flag is
        // false.
        if (readLoadingPhotos(isLoadingPhotos)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        } else {
            // Close appears only when showPhotos is true and the list is non-empty. With
            // showPhotos true but no photos, the button still shows the Visibility icon.
            Icon(
                if (readShowPhotos(showPhotos) && !readPhotos(photos).isEmpty()) Icons.Default.Close else Icons.Default.Visibility,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            // A 4dp gap separates the icon from the label.
            Spacer(modifier = Modifier.width(4.dp))
            // The label uses the same condition as the icon. Keep the two matching so the icon and
            // wording never disagree.
            Text(
                text = if (readShowPhotos(showPhotos) && !readPhotos(photos).isEmpty()) "Скрыть фото" else "Показать фото",
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}
