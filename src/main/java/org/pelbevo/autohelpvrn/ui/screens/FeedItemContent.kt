/*
 * Renders one feed entry as a rounded, full-width Card whose colours depend on the entry's status.
 * The card's inner layout is delegated to FeedCardContent, which gets the status, label, place and
 * map link prepared here.
 */
package org.pelbevo.autohelpvrn.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.pelbevo.autohelpvrn.FeedItem

class FeedItemContent(
    private val items: List<FeedItem>,
    private val context: Context,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The pair from extractLocationInfo is split into place and mapLink, and both are passed
        // on to FeedCardContent.
        val (place, mapLink) = extractLocationInfo(item.location_text)
        // A null status counts as "active", so entries without one get the highlighted styling.
        val status = item.status ?: "active"
        val statusText = item.status_text ?: "Актуально"

        // Only the exact string "active" picks the primary container at 15% alpha. Any other
        // status, such as "closed", gets the plain surface variant.
        val cardContainerColor = if (status == "active") {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.15f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
        
        // Active entries get a 2dp green border; all others get a 1dp outline-coloured one.
        val cardBorder = if (status == "active") {
            BorderStroke(2.dp, Color(0xFF4CAF50))
        } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardContainerColor),
            border = cardBorder
        ) {
            FeedCardContent(status, item, mapLink, context, place, statusText)
        }
    }
}
