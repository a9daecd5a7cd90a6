/*
 * Fills a lazy row with a thumbnail for each picked image Uri, each with a close button that
 * removes it from the shared list. Each Uri is decoded into a bitmap through the content resolver
 * and remembered per Uri across recompositions. Items that fail to decode render nothing but stay
 * in the list. Because the list is snapshot state, a removal recomposes the row.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlin.io.use

/**
 * Содержимое LazyRow с выбранными изображениями
 */
class SelectedImagesRowContent(
    private val selectedImages: SnapshotStateList<Uri>,
    private val context: Context
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.itemsIndexed(selectedImages) { index, imageUri ->
            // Загружаем bitmap из Uri
            val bitmap = remember(imageUri) {
                try {
                    // A null stream gives a null bitmap, and use closes the stream after decoding
                    // whether or not it succeeds.
                    context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                } catch (e: Exception) {
                    // Any exception from opening or decoding becomes null, so that item is
                    // skipped.
                    null
                }
            }
            
            if (bitmap != null) {
                Box(
                    contentAlignment = Alignment.TopEnd
                ) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(80.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    
                    // Кнопка удаления изображения
                    val onRemove: () -> Unit = remember(index) { { selectedImages.removeAt(index) } }
                    IconButton(
                        onClick = onRemove,
                        modifier = Modifier
                            .size(20.dp)
                            .background(
                                Color.Black.copy(alpha = 0.6f),
                                CircleShape
                            )
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Удалить изображение",
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
