/*
 * Renders the body of one request card: a row with the formatted date and a colour-coded status
 * badge, the description, and a full-width close button only when the status is "published" or
 * "active". The raw status string chooses the colour and whether the button shows, while
 * statusText is only displayed. Pressing the button launches closeRequest in the caller's
 * coroutine scope with the request id and the shared requests, errorMessage and isLoading holders.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.RequestCardContent(
    req: UserRequest,
    status: String,
    statusText: String,
    scope: CoroutineScope,
    deviceId: String,
    context: Context,
    requests: MutableState<List<UserRequest>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // The 12dp padding insets all card content from the card edges.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("🕐 ${req.date_formatted}", style = MaterialTheme.typography.labelSmall)
            // The weighted spacer takes the leftover row width, pushing the badge to the far end.
            Spacer(modifier = Modifier.weight(1f))
            // Unknown statuses get the same orange as "pending". "published" and "active" share
            // green, so "active" draws the same badge as "published".
            val color = when (status) {
                "pending" -> Color(0xFFFF9800)
                "published" -> Color(0xFF4CAF50)
                "active" -> Color(0xFF4CAF50)
                "closed" -> Color(0xFF9E9E9E)
                "rejected" -> Color(0xFFF44336)
                else -> Color(0xFFFF9800)
            }
            Surface(shape = MaterialTheme.shapes.small, color = color) {
                Text(statusText)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(req.description, style = MaterialTheme.typography.bodyMedium)
        // The check uses status rather than statusText, so a translated label does not affect
        // whether the button shows.
        if (status == "published" || status == "active") {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    scope.launch {
                        // The coroutine belongs to the caller-supplied scope, so cancelling that
                        // scope also cancels this call.
                        closeRequest(deviceId, context, requests, errorMessage, isLoading, req.id)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF4CAF50)
                )
            ) {
                // The label is Russian for "Close".
                Text("Закрыть")
            }
        }
    }
}
