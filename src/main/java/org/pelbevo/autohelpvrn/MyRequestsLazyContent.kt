/*
 * Shows the device's own help requests as a scrollable list of cards coloured by status.
 * MyRequestsScreen reads the device's ANDROID_ID, keeps three pieces of Compose state (the list,
 * an error text and a loading flag) and starts loadMyRequests, which fills that state from the
 * API. The same state objects, along with the coroutine scope and context, are handed to
 * MyRequestsLazyContent. It builds one card per request and passes all of them on to cardContent,
 * so every layer shares one set of state.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Tab 2: the device's requests, loaded on start, as MyRequestsLazyContent cards.
 */
@Composable
fun MyRequestsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the secure-settings lookup runs once for the life of this composition, and the
    // LaunchedEffect key below stays stable.
    val deviceId = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    val requests = remember { mutableStateOf<List<UserRequest>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }

    // The key deviceId is held fixed by the remember above, so the load runs once when the screen
    // enters composition, not on each recomposition.
    LaunchedEffect(deviceId) {
        loadMyRequests(deviceId, requests, errorMessage, isLoading)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (isLoading.value) CircularProgressIndicator()
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The empty-list text appears only after loading ends without an error; a failed load
        // shows just the error text.
        if (!isLoading.value && errorMessage.value == null && requests.value.isEmpty()) {
            Text("Заявок пока нет")
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = MyRequestsLazyContent(requests, scope, deviceId, context, errorMessage, isLoading)
        )
    }
}

/**
 * GET /api/my_requests for this device into requests; a refusal or a network error goes to
 * errorMessage.
 */
suspend fun loadMyRequests(
    deviceId: String,
    requests: MutableState<List<UserRequest>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    isLoading.value = true
    try {
        val response = MainActivity.apiService.getMyRequests(deviceId)
        val body = response.body()
        // All three checks must pass: an HTTP success, a non-null body, and a status field of
        // "ok". A 200 reply with any other status still counts as a failure. On any failure
        // requests is left untouched, so earlier cards stay under the error.
        if (response.isSuccessful && body != null && body.status == "ok") {
            requests.value = body.requests
            errorMessage.value = null
        } else {
            errorMessage.value = "❌ Не удалось загрузить заявки"
        }
    } catch (e: Exception) {
        errorMessage.value = MainActivity.getFriendlyError(e)
    } finally {
        // Placed in finally so the spinner stops after success, refusal and exception alike.
        isLoading.value = false
    }
}

/**
 * Serves as the LazyColumn content lambda. Because requests.value is read inside invoke, the item
 * list depends on that state, and a new list from loadMyRequests rebuilds the items.
 */
private class MyRequestsLazyContent(private val requests: MutableState<List<UserRequest>>, private val scope: CoroutineScope, private val deviceId: String, private val context: Context, private val errorMessage: MutableState<String?>, private val isLoading: MutableState<Boolean>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once and shared by all items of this pass
        val list = requests.value
        lazyColumn.items(
            count = list.size
        ) { index ->
            val request = list[index]
            // A missing status counts as published, so a request with a null status shows
            // "Опубликовано" on a primaryContainer card.
            val status = request.status ?: "published"
            val statusText: String = when (status) {
                "published" -> {
                    "Опубликовано"
                }

                "closed" -> {
                    "Помощь оказана"
                }

                "pending" -> {
                    "Ожидает модерации"
                }

                "rejected" -> {
                    "Отклонена"
                }

                "active" -> {
                    "Опубликовано"
                }

                else -> {
                    // Reached only for codes not listed above: for example, a status of "archived"
                    // shows the server's status_text, or "Неизвестно" when that is null too.
                    request.status_text ?: "Неизвестно"
                }
            }
            // cardContent receives the request, its resolved status and label, and the same state
            // objects and scope as the screen.
            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = when (status) {
                        "published" -> MaterialTheme.colorScheme.primaryContainer
                        "active" -> MaterialTheme.colorScheme.primaryContainer
                        "pending" -> MaterialTheme.colorScheme.secondaryContainer
                        "rejected" -> MaterialTheme.colorScheme.errorContainer
                        "closed" -> MaterialTheme.colorScheme.surfaceVariant
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                content = cardContent(
                    request, status, statusText, scope, deviceId, context, requests, errorMessage, isLoading
                )
            )
        }
    }
}
