/*
 * Shows a 24 dp progress spinner while isLoading is true and the send label otherwise. The state
 * is read during composition, so the content switches when the flag flips.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SubmitButtonContent(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp)
        )
    } else {
        Text(
            text = "📤 Отправить сообщение"
        )
    }
}
