package org.pelbevo.autohelpvrn

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the item list for a LazyColumn, one Card per request; the states are passed on so each
 * card's content can update the list, error and loading flags.
 */
private class MyRequestsLazyContent(private val requests: MutableState<List<UserRequest>>, private val scope: CoroutineScope, private val deviceId: String, private val context: Context, private val errorMessage: MutableState<String?>, private val isLoading: MutableState<Boolean>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once and shared by all items of this pass
        val list = requests.value
        lazyColumn.items(
            count = list.size
        ) { index ->
            val request = list[index]
            // A request with no status is treated as "published", so it gets the published label
            // and primaryContainer color.
            val status = request.status ?: "published"
            // "active" maps to the same label as "published", and the color choice below pairs
            // them the same way.
            val statusText: String = when (status) {
                "published" -> {
                    "Опубликовано"
                }

                "closed" -> {
                    "Помощь оказана"
                }

                "pending" -> {
                    "Ожидает модерации"
                }

                "rejected" -> {
                    "Отклонена"
                }

                "active" -> {
                    "Опубликовано"
                }

                else -> {
                    // Only unknown statuses fall back to the text carried by the request, and to
                    // "Неизвестно" when that is null too.
                    request.status_text ?: "Неизвестно"
                }
            }
            // Unknown statuses share surfaceVariant with "closed", so only the label tells them
            // apart.
            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = when (status) {
                        "published" -> MaterialTheme.colorScheme.primaryContainer
                        "active" -> MaterialTheme.colorScheme.primaryContainer
                        "pending" -> MaterialTheme.colorScheme.secondaryContainer
                        "rejected" -> MaterialTheme.colorScheme.errorContainer
                        "closed" -> MaterialTheme.colorScheme.surfaceVariant
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                content = cardContent(
                    request, status, statusText, scope, deviceId, context, requests, errorMessage, isLoading
                )
            )
        }
    }
}
