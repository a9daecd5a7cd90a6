/*
 * Renders the body of a dialog for posting a message pinned to a map point: the coordinates, a
 * text field, a photo picker with thumbnails, a row of marker-type cards and, only for the "fuel"
 * type, a row of fuel cards. All state is hoisted, so the caller owns text, selectedImages,
 * selectedIcon and selectedFuels. This composable writes text directly, and card taps go through
 * SelectIconAction and ToggleFuelAction. Because these are Compose snapshot states, any change to
 * them recomposes the dialog, and isLoading disables the text field and is handed to
 * SelectIconAction.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.yandex.mapkit.geometry.Point

@Composable
internal fun AddTalkDialogContent(
    point: Point,
    isLoading: Boolean,
    selectedImages: SnapshotStateList<Uri>,
    text: MutableState<String>,
    imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    context: Context,
    iconTypes: List<IconTypeInfo>,
    selectedIcon: MutableState<String>,
    fuelTypes: List<String>,
    selectedFuels: MutableState<Set<String>>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // String.format uses the default locale with seven decimals, so a latitude of 51.66 shows
        // as 51.6600000, and the decimal separator follows the device locale.
        Text(
            text = "📍 %.7f, %.7f".format(point.latitude, point.longitude),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )

        // supportingText shows a live count of characters in text.value, so "hello" shows 5.
        // maxLines only limits the visible height to four lines.
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            textStyle = MaterialTheme.typography.bodyLarge,
            label = { Text("Сообщение") },
            placeholder = { Text("Что случилось?") },
            supportingText = { Text("${text.value.length}") },
            maxLines = 4,
            minLines = 1
        )

        Button(
            onClick = { imagePickerLauncher.launch("image/*") },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer
            )
        ) {
            Text("📷 Прикрепить фото")
        }

        // When no photos are picked, the thumbnail row is skipped and takes no space. Each
        // thumbnail is an 80 dp square that Coil loads asynchronously from its URI and crops to
        // fill.
        if (selectedImages.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(selectedImages) { uri ->
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(uri).build(),
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each card gets weight 1f, so the row width is split evenly: with four types,
                // each card takes a quarter of the width left after the 6 dp gaps. A card shows as
                // selected when selectedIcon equals its info.type.
                for (info in iconTypes) {
                    IconTypeCard(
                        info,
                        selectedIcon.value == info.type,
                        SelectIconAction(isLoading, info, selectedIcon),
                        Modifier.weight(1f)
                    )
                }
            }
        }

        // The fuel row appears only while the selected type is exactly "fuel". Switching to
        // another type hides the row, but selectedFuels is not cleared here.
        if (selectedIcon.value == "fuel") {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "⛽ Тип топлива:",
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                for (fuel in fuelTypes) {
                    // Pick a marker emoji from the fuel grade in the name
                    val emoji = when {
                        // The checks run in order and the first match wins, so a name containing
                        // both "92" and "95" gets the yellow marker.
                        fuel.contains("92") -> "🟡"
                        fuel.contains("95") -> "🔴"
                        fuel.contains("98") -> "🟢"
                        fuel.contains("ДТ") -> "⚫"
                        fuel.contains("Газ") -> "🌀"
                        else -> "⛽"
                    }
                    // Each fuel name serves as both the first and third field of its IconTypeInfo.
                    // A card is marked selected when its name is present in the selectedFuels set.
                    IconTypeCard(
                        IconTypeInfo(fuel, emoji, fuel),
                        selectedFuels.value.contains(fuel),
                        // Fuel choice is not guarded by isLoading, unlike the icon cards.
                        ToggleFuelAction(fuel, selectedFuels),
                        Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
