/*
 * Builds the help-request form in Compose and validates and sends the request. HelpRequestScreen
 * keeps phone, description, address, location, photo and loading state in remembered holders. It
 * passes those holders to handler and action objects, which can write back into them. Whenever the
 * photo selection changes, every selected image is re-encoded to Base64. sendHelpRequest checks
 * the phone, the description and the location in a fixed order, then posts a HelpRequest. It
 * reports every outcome through a Toast and its onResult callback.
 */
package org.pelbevo.autohelpvrn

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * The MutableState holders themselves are passed to handlers such as PhoneChangeHandler and
 * HelpRequestSubmitAction, not their current values, so those objects can update the form.
 * onRequestSent defaults to a no-op and is forwarded only to the submit action.
 */
@Composable
fun HelpRequestScreen(onRequestSent: () -> Unit = {}) {

    // ───────── СОСТОЯНИЕ ─────────

    val phone = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }

    // One flag serves both the location button and the submit button, so while it is true both are
    // disabled and both show a spinner instead of their label.
    val isLoading = remember { mutableStateOf(false) }

    // Coroutines launched from this scope are cancelled when HelpRequestScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // 🔥 Локация
    val userLocation = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Setting this alone does not open the map: the dialog at the end also needs userLocation to
    // be non-null.
    val showMapDialog = remember { mutableStateOf(false) }

    // 🔹 Списки изображений
    val selectedImages = remember { mutableStateListOf<Uri>() }
    // This list is derived from selectedImages by the effect below, and the submit action receives
    // it together with selectedImages.
    val photosBase64 = remember { mutableStateOf<List<String>>(emptyList()) }

    // 🔹 Автоматически конвертируем все выбранные фото в Base64
    LaunchedEffect(selectedImages.toList()) {
        // The key is a fresh copy of the selection compared by equality, so the effect restarts
        // only when the contents or order change. Adding a third photo re-encodes all three, not
        // only the new one. mapNotNull drops any URI for which uriToBase64 returns null, so this
        // list can be shorter than selectedImages.
        photosBase64.value = selectedImages.mapNotNull { uri ->
            MainActivity.uriToBase64(context as Activity, uri)
        }
    }

    // 🔹 Выбор нескольких фото
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        selectedImages.addAll(uris.filter { it !in selectedImages })
    }


    // ───────── UI ─────────

    Scaffold(
        topBar = { AppTopBar() },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // Карточка
            Card(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "📋 Данные для заявки",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // This text is not tied to the checks in sendHelpRequest. If the minimum
                    // length of 3, the link pattern or the "53.1234, 41.5678" coordinate format
                    // changes there, it must be edited here too.
                    Text(
                        text = "Пожалуйста, заполните все поля корректно.\n" +
                                "• Номер телефона: только российский формат (+7 или 8), например: +79001234567\n" +
                                "• Описание: минимум 3 символа, без ссылок и специальных символов\n" +
                                "• Адрес:\n" +
                                "  - нажмите кнопку «Геолокация» — мы автоматически определим адрес или координаты\n" +
                                "  - или нажмите кнопку «Указать на карте» — выберите точку на карте Воронежской области\n" +
                                "  - или нажмите кнопку «Селфи с локацией» — используйте камеру с вашим местоположением\n" +
                                "  - или введите адрес самостоятельно в текстовое поле\n" +
                                "  - или укажите координаты в формате 53.1234, 41.5678\n" +
                                "• Все данные проверяются вручную: при ошибке вы получите уведомление с причиной",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // Телефон
            OutlinedTextField(
                value = phone.value,
                onValueChange = PhoneChangeHandler(phone),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("+7 (ваш номер)") },
                placeholder = { Text("+79001234567") },
                singleLine = true
            )

            // Описание
            OutlinedTextField(
                value = description.value,
                onValueChange = DescriptionChangeHandler(description),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Описание проблемы") },
                placeholder = { Text("Опишите вашу спортивную или техническую проблему") },
                minLines = 3
            )

            // Адрес
            OutlinedTextField(
                value = address.value,
                onValueChange = AddressChangeHandler(address),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Адрес или координаты") },
                placeholder = { Text("Или координаты: 53.1234, 41.5678") },
                singleLine = true
            )

            // 🔥 Кнопка получения геолокации
            Button(
                onClick = LocateUserAction(scope, context, isLoading, userLocation, showMapDialog),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                // Because the button is also disabled while loading, a second tap cannot start
                // another location lookup.
                if (isLoading.value)
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                else
                    Text("📍 Геолокация")
            }

            // 🔹 Кнопка выбора фото и счётчик выбранных
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Выбор фото из галереи
                Button(
                    onClick = ImagePickerLaunch(imagePickerLauncher),
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondary
                    )
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The description is null because the Text next to the icon already labels
                        // the button.
                        Icon(
                            imageVector = Icons.Filled.Build,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                        Text("Галерея")
                    }
                }
                // The picker callback adds only URIs not already in selectedImages, so picking the
                // same photo again leaves this count unchanged.
                if (selectedImages.isNotEmpty()) {
                    Text(
                        text = "Выбрано: ${selectedImages.size}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 🔹 Предпросмотр выбранных фото
            if (selectedImages.isNotEmpty()) {
                // The row is built from the live selectedImages list, so it redraws whenever
                // photos are added to or removed from the list.
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = SelectedImagesRowContent(selectedImages, context)
                )
            }

            // Кнопка отправки
            Button(
                onClick = HelpRequestSubmitAction(
                    context, scope, phone, description, address, isLoading, photosBase64, selectedImages, onRequestSent
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isLoading.value
            ) {
                // Same disabled-plus-spinner pattern as the location button, keyed on the shared
                // isLoading flag.
                if (isLoading.value)
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                else
                    Text("✅ Отправить заявку")
            }
        }

    }

    // Диалог Яндекс.Карты
    if (showMapDialog.value && userLocation.value != null) {
        // usePlatformDefaultWidth = false lets the map extend past the platform's default dialog
        // width. Both the outside-dismiss and the map's own onDismiss go through DismissMapDialog.
        Dialog(
            onDismissRequest = DismissMapDialog(showMapDialog),
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // The !! relies on the enclosing check that userLocation is non-null. A chosen point
            // reaches MapPointSelected, which holds the address field and the dialog flag.
            YandexMapScreen(
                initialLat = userLocation.value!!.first,
                initialLon = userLocation.value!!.second,
                onLocationSelected = MapPointSelected(address, showMapDialog),
                onDismiss = DismissMapDialog(showMapDialog)
            )
        }
    }


}

// ───────── ОТПРАВКА ─────────

suspend fun sendHelpRequest(
    context: Context,
    phone: String,
    description: String,
    addressField: String,
    photos: List<String>,
    onResult: (Boolean) -> Unit
) {
    // Checks run in a fixed order and stop at the first failure, each showing a Toast and calling
    // onResult(false) before returning. The network is reached only when every check passes.
    if (!isValidRussianPhone(phone)) {
        Toast.makeText(
            context,
            "❌ Некорректный номер телефона",
            Toast.LENGTH_LONG
        ).show()
        onResult(false)
        return
    }

    // Normalization happens only after validation succeeds, and only the normalized form goes into
    // the request.
    val normalizedPhone = normalizePhoneNumber(phone)

    // length counts characters, including spaces, so "ab " passes and "аб" fails.
    if (description.length < 3) {
        Toast.makeText(
            context,
            "❌ Слишком короткое описание",
            Toast.LENGTH_LONG
        ).show()
        onResult(false)
        return
    }

    if (Regex("http[s]?://|www\\.|\\.ru|\\.com|\\.net|\\.org")
            .containsMatchIn(description)
    ) {
        Toast.makeText(
            context,
            "❌ Описание не должно содержать ссылок.",
            Toast.LENGTH_LONG
        ).show()
        onResult(false)
        return
    }

    // ✅ ОПРЕДЕЛЯЕМ ЛОКАЦИЮ
    val lat: Double
    // These vals are assigned once in each branch below; Kotlin rejects any path that would read
    // them unassigned.
    val lon: Double
    val address: String?

    if (Regex("^-?\\d+\\.\\d+,\\s*-?\\d+\\.\\d+\$").matches(addressField)) {
        val parts = addressField.split(",").map { it.trim().toDouble() }
        lat = parts[0]
        lon = parts[1]
        address = null

        // Only typed coordinates are checked against isInVoronezhRegion; text addresses are sent
        // without this check.
        if (!isInVoronezhRegion(lat, lon)) {
            Toast.makeText(
                context,
                "❌ Вы находитесь за пределами Воронежской области.",
                Toast.LENGTH_LONG
            ).show()
            onResult(false)
            return
        }
    } else {
        // isBlank also rejects a field made only of spaces.
        if (addressField.isBlank()) {
            Toast.makeText(
                context,
                "❌ Укажите адрес или определите координаты.",
                Toast.LENGTH_LONG
            ).show()
            onResult(false)
            return
        }
        // A text address is sent with lat and lon both 0.0 and the text in address. The coordinate
        // branch sends real lat and lon with address null.
        lat = 0.0
        lon = 0.0
        address = addressField
    }

    // Any Exception from the device-id lookup, building the request or the network call becomes a
    // Toast from getFriendlyError and onResult(false).
    try {
        // 📤 ЧЕРЕЗ ApiService (с фото)
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // device_id is the ANDROID_ID value from Settings.Secure read just above.
        val helpRequest = HelpRequest(
            device_id = androidId,
            phone = normalizedPhone,
            description = description,
            lat = lat,
            lon = lon,
            address = address,
            photos = photos
        )

        // This is a suspend call, which is why sendHelpRequest itself is a suspend function and
        // must run in a coroutine.
        val response = MainActivity.apiService.sendHelpRequest(helpRequest)

        // Success needs both an HTTP success and a body whose status is "ok"; a successful
        // response with any other status goes to the error branch.
        if (response.isSuccessful && response.body()?.status == "ok") {
            Toast.makeText(
                context,
                "✅ Заявка отправлена на модерацию!",
                Toast.LENGTH_LONG
            ).show()
            onResult(true)
        } else {
            // If the body or its msg is null, the Toast falls back to "Неизвестная ошибка".
            val errorMsg = response.body()?.msg ?: "Неизвестная ошибка"
            Toast.makeText(context, "❌ Ошибка: $errorMsg", Toast.LENGTH_LONG).show()
            onResult(false)
        }

    } catch (e: Exception) {
        Toast.makeText(context, MainActivity.getFriendlyError(e), Toast.LENGTH_LONG).show()
        onResult(false)

    }
}
