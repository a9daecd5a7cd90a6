/*
 * Draws the inside of the send button as a composable lambda object, showing a small spinner while
 * a comment is being sent and the send icon otherwise.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SendButtonContent(
    private val isSendingComment: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading the shared flag here subscribes this composable to it, so changing the flag from
        // the send action redraws the button.
        if (isSendingComment.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Send,
                contentDescription = "Отправить"
            )
        }
    }
}
