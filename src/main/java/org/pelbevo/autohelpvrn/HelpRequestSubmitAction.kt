/*
 * Submit handler for the help request form that checks phone, description and address in order,
 * shows a toast for the first failure and otherwise sends the trimmed values with the current
 * photos from a coroutine. It reads and writes the same MutableState fields the form uses, so a
 * submit always sees what is on screen. HelpRequestResultCallback receives these states and the
 * selected images.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HelpRequestSubmitAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val description: MutableState<String>,
    private val address: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val photosBase64: MutableState<List<String>>,
    private val selectedImages: SnapshotStateList<Uri>,
    private val onRequestSent: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Only the first failing check is reported, so a blank phone hides any description or
        // address problem.
        when {
            phone.value.isBlank() -> Toast.makeText(context, "❌ Введите номер телефона", Toast.LENGTH_SHORT).show()
            !isValidRussianPhone(phone.value) -> Toast.makeText(context, "❌ Некорректный номер телефона", Toast.LENGTH_SHORT).show()
            description.value.isBlank() -> Toast.makeText(context, "❌ Опишите проблему", Toast.LENGTH_SHORT).show()
            // Length is checked before trimming, so "  ab" passes with 4 characters but is sent as
            // "ab".
            description.value.length < 3 -> Toast.makeText(context, "❌ Слишком короткое описание", Toast.LENGTH_SHORT).show()
            address.value.isBlank() -> Toast.makeText(context, "❌ Укажите адрес или выберите точку на карте", Toast.LENGTH_SHORT).show()
            else -> {
                // The photo list is read when sendHelpRequest is called inside the coroutine, not
                // when the button is pressed.
                scope.launch {
                    isLoading.value = true
                    sendHelpRequest(
                        context,
                        phone.value.trim(),
                        description.value.trim(),
                        address.value.trim(),
                        photosBase64.value,
                        HelpRequestResultCallback(
                            selectedImages = selectedImages,
                            onRequestSent = onRequestSent,
                            phone = phone,
                            description = description,
                            address = address,
                            photosBase64 = photosBase64
                        )
                    )
                    // Cleared only after sendHelpRequest returns inside this coroutine.
                    isLoading.value = false
                }
            }
        }
    }
}
