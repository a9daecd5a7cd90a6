package org.pelbevo.autohelpvrn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import org.pelbevo.autohelpvrn.FeedItem
import org.pelbevo.autohelpvrn.MainActivity

/**
 * The inside of one feed card: date and status badge, the place (a tap opens mapLink when there is
 * one), the request's text, its contact behind the number toggle and, for an item with photos, the
 * photo button and row. The toggle and photo states live per card.
 */
@Composable
fun FeedCardContent(
    status: String,
    item: FeedItem,
    mapLink: String,
    context: Context,
    place: String,
    statusText: String,
) {
    val showNumber = remember(item.id) { mutableStateOf(false) }
    val photos = remember(item.id) { mutableStateOf<List<String>>(emptyList()) }
    val showPhotos = remember(item.id) { mutableStateOf(false) }
    val isLoadingPhotos = remember(item.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🕐 ${item.date_formatted}", style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            // Same colours as the user's own request cards; unknown statuses read as pending.
            val color = when (status) {
                "active", "published" -> Color(0xFF4CAF50)
                "closed" -> Color(0xFF9E9E9E)
                "rejected" -> Color(0xFFF44336)
                else -> Color(0xFFFF9800)
            }
            Surface(shape = MaterialTheme.shapes.small, color = color) {
                Text(statusText, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White)
            }
        }
        if (place.isNotBlank()) {
            Text(
                "📍 $place",
                style = MaterialTheme.typography.titleSmall,
                textDecoration = if (mapLink.isNotEmpty()) TextDecoration.Underline else null,
                modifier = if (mapLink.isNotEmpty()) {
                    Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mapLink))) }
                } else Modifier
            )
        }
        Text(item.description, style = MaterialTheme.typography.bodyMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (readShowNumber(showNumber)) "📞 ${item.contact_hidden}" else "📞 •••",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = remember(showNumber) { ToggleShowNumberAction(showNumber) }) {
                Text(if (readShowNumber(showNumber)) "Скрыть номер" else "Показать номер")
            }
        }
        if (item.has_photos) {
            FilledTonalButton(
                onClick = { scope.launch { togglePhotos(item.id, context, photos, showPhotos, isLoadingPhotos) } },
                enabled = !readLoadingPhotos(isLoadingPhotos)
            ) {
                with(PhotoButtonContent(isLoadingPhotos, showPhotos, photos)) { invoke() }
            }
            if (readShowPhotos(showPhotos) && readPhotos(photos).isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = PhotoRowContent(photos)
                )
            }
        }
    }
}

/**
 * Hides open photos; otherwise loads them (GET /api/photos, once per card) and shows them. A failed
 * or empty answer leaves the row closed and says why in a toast.
 */
private suspend fun togglePhotos(
    id: String,
    context: Context,
    photos: MutableState<List<String>>,
    showPhotos: MutableState<Boolean>,
    isLoadingPhotos: MutableState<Boolean>,
) {
    if (readShowPhotos(showPhotos) && readPhotos(photos).isNotEmpty()) {
        showPhotos.value = false
        return
    }
    if (readPhotos(photos).isEmpty()) {
        isLoadingPhotos.value = true
        try {
            val response = MainActivity.apiService.getPhotos(id)
            val body = response.body()
            if (response.isSuccessful && body?.status == "ok") {
                photos.value = body.photos
                if (body.photos.isEmpty()) Toast.makeText(context, "Фото не найдены", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "❌ Не удалось загрузить фото", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${MainActivity.getFriendlyError(e)}", Toast.LENGTH_SHORT).show()
        } finally {
            isLoadingPhotos.value = false
        }
    }
    showPhotos.value = readPhotos(photos).isNotEmpty()
}
