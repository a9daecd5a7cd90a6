package org.pelbevo.autohelpvrn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shows a vote result message inside the card.
 */
internal class TalkMessageContent(
    private val msg: String,
) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    androidx.compose.material3.Text(
      text = msg,
      style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
      modifier = androidx.compose.ui.Modifier.padding(8.dp),
      color = if (msg.startsWith("✅")) {
        androidx.compose.material3.MaterialTheme.colorScheme.onPrimaryContainer
      } else {
        androidx.compose.material3.MaterialTheme.colorScheme.onErrorContainer
      },
    )
  }
}
