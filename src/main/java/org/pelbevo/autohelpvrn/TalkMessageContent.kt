/*
 * Shows a status message as small padded text, coloured as success or failure according to its
 * first character.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TalkMessageContent(
    private val msg: String,
) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    Text(
      text = msg,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(8.dp),
      color = if (msg.startsWith("✅")) {
        MaterialTheme.colorScheme.onPrimaryContainer
      } else {
        MaterialTheme.colorScheme.onErrorContainer
      },
    )
  }
}
