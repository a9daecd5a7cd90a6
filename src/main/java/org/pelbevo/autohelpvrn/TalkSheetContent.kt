/*
 * Renders one talk's sheet and runs its per-sheet work. A location refresh keyed on the talk id
 * gives the distance that gates voting. The photo toggle loads and decodes the talk's photos the
 * first time it opens. The comment field and vote row pass the caller's states on to
 * SendCommentAction and TalkActionsContent. The photo, vote and selection states belong to the
 * caller; the comment text, the sending and checking flags and the local fix are remembered here
 * and start over when the sheet re-enters composition.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sheet of one talk: its text, time left, the photo toggle, the comments with their input, the
 * vote row (within 1 km of the mark, by LocationRefresher's fresh fix) and the vote message.
 */
@Composable
fun TalkSheetContent(
    talk: TalkItem,
    deviceId: String,
    hasVoted: Boolean,
    isNearby: Boolean,
    remaining: Double,
    scope: CoroutineScope,
    loadedPhotosState: MutableState<List<Bitmap>?>,
    isLoadingPhotosState: MutableState<Boolean>,
    showPhotosState: MutableState<Boolean>,
    mapScope: CoroutineScope,
    mapView: MapView?,
    talksState: MutableState<List<TalkItem>>,
    selectedTalkState: MutableState<TalkItem?>,
    newTalkPointState: MutableState<Point?>,
    showAddDialogState: MutableState<Boolean>,
    currentInputListenerState: MutableState<InputListener?>,
    voteMessageState: MutableState<String>,
    isVotingState: MutableState<Boolean>,
    userLocationState: MutableState<Pair<Double, Double>?>,
    context: Context,
    cachedLocationState: MutableState<Pair<Double, Double>?>
) {
    val commentText = remember { mutableStateOf("") }
    val isSendingComment = remember { mutableStateOf(false) }
    val isChecking = remember { mutableStateOf(false) }
    // The fix the distance is measured from; null until the refresh writes it.
    val localLocation = remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // Restarts for each new talk id, so switching talks refreshes the fix; recomposing the same
    // talk does not refresh it again.
    LaunchedEffect(talk.id) {
        LocationRefresher(context, isChecking, localLocation, userLocationState, cachedLocationState).refresh()
    }
    // -1.0 means no fix. It lies outside 0.0..1.0, so the vote row's check is false; a fix 0.4 km
    // from the mark passes, and one 1.2 km away does not.
    val distance = localLocation.value?.let { (lat, lon) -> haversine(lat, lon, talk.lat, talk.lon) } ?: -1.0

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(talk.text)
        Text(
            "⏳ Осталось: ${formatHours(remaining)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (isNearby) {
            Text("📍 Вы рядом", style = MaterialTheme.typography.labelSmall)
        }
        if (hasVoted) {
            Text("✅ Вы уже голосовали", style = MaterialTheme.typography.labelSmall)
        }

        if (talk.photos.isNotEmpty()) {
            // Flips the toggle first, then loads only if the photos are now shown and none are
            // loaded yet. A failed load leaves null, so the next opening tries again.
            TextButton(onClick = {
                showPhotosState.value = !showPhotosState.value
                if (showPhotosState.value && loadedPhotosState.value == null) {
                    scope.launch { loadTalkPhotos(talk.id, context, loadedPhotosState, isLoadingPhotosState) }
                }
            }) { Text(if (showPhotosState.value) "Скрыть фото" else "📷 Фото (${talk.photos.size})") }
            // Shown during loading whatever the toggle says, so hiding the photos mid-load keeps
            // the spinner visible.
            if (isLoadingPhotosState.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            val photos = loadedPhotosState.value
            if (showPhotosState.value && photos != null) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(photos) { Image(it.asImageBitmap(), "Фото", Modifier.size(120.dp)) }
                }
            }
        }

        val comments = talk.comments.orEmpty()
        Text("💬 Комментарии (${comments.size})", style = MaterialTheme.typography.labelMedium)
        comments.forEach { comment ->
            Text(comment.text, style = MaterialTheme.typography.bodySmall)
            Text(
                comment.date_formatted,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Inside this check mapView is smart-cast to non-null, which SendCommentAction and
        // TalkActionsContent need; without a map, only the talk, its photos and its comments show.
        if (mapView != null) {
            OutlinedTextField(
                value = commentText.value,
                onValueChange = { commentText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Комментарий") },
                trailingIcon = {
                    IconButton(
                        onClick = SendCommentAction(
                            scope, commentText, talk, isSendingComment, mapScope, mapView, talksState, selectedTalkState,
                            newTalkPointState, showAddDialogState, currentInputListenerState, voteMessageState
                        ),
                        enabled = !isSendingComment.value
                    ) { SendButtonContent(isSendingComment)() }
                }
            )
            // TalkActionsContent returns a ColumnScope content function, which is invoked here
            // with this column.
            TalkActionsContent(
                distance in 0.0..1.0, context, distance, isVotingState, scope, talk, deviceId, userLocationState,
                voteMessageState, mapScope, mapView, talksState, selectedTalkState, newTalkPointState,
                showAddDialogState, currentInputListenerState, localLocation, isChecking
            )(this)
        }
        if (voteMessageState.value.isNotEmpty()) {
            TalkMessageContent(voteMessageState.value)(this)
        }
    }
}

/** Loads the talk's photos (Base64, as the server keeps them) and decodes them; failures show a toast. */
private suspend fun loadTalkPhotos(
    talkId: String,
    context: Context,
    loadedPhotosState: MutableState<List<Bitmap>?>,
    isLoadingPhotosState: MutableState<Boolean>
) {
    isLoadingPhotosState.value = true
    try {
        // Photos come from a separate request; talk.photos is used only for the count on the
        // toggle.
        val response = MainActivity.apiService.getTalkPhotos(talkId)
        val body = response.body()
        // Needs both HTTP success and status "ok"; otherwise the loaded list stays as it was and a
        // toast shows.
        if (response.isSuccessful && body?.status == "ok") {
            loadedPhotosState.value = body.photos.mapNotNull { photo ->
                val bytes = Base64.decode(photo.substringAfter(","), Base64.DEFAULT)
                // BitmapFactory returns null for bytes it cannot decode, and mapNotNull drops
                // those, so the row can hold fewer images than the toggle's count.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } else {
            Toast.makeText(context, "❌ Не удалось загрузить фото", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Malformed Base64 also throws, so one bad photo ends the load with a toast and leaves the
        // list null.
        Toast.makeText(context, "Ошибка: ${MainActivity.getFriendlyError(e)}", Toast.LENGTH_SHORT).show()
    }
    isLoadingPhotosState.value = false
}
