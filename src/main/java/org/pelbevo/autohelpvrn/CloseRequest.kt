package org.pelbevo.autohelpvrn

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Closes one of the device's requests (POST /api/request/close), then reloads the list so the card
 * shows its new status; a refusal or a network error goes to errorMessage.
 */
suspend fun closeRequest(
    deviceId: String,
    context: Context,
    requests: MutableState<List<UserRequest>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    requestId: String
) {
    isLoading.value = true
    try {
        val response = MainActivity.apiService.closeRequest(ApiService.CloseRequest(requestId, deviceId))
        if (response.isSuccessful && response.body()?.status == "ok") {
            Toast.makeText(context, "✅ Заявка закрыта", Toast.LENGTH_SHORT).show()
            // The reload is awaited inside the try, so the finally below clears isLoading only
            // after it ends.
            loadMyRequests(deviceId, requests, errorMessage, isLoading)
        } else {
            // A non-2xx reply or a 2xx with another status lands here; msg is read only from a
            // parsed body.
            errorMessage.value = "❌ Ошибка: ${response.body()?.msg ?: "Неизвестная ошибка"}"
        }
    } catch (e: Exception) {
        errorMessage.value = MainActivity.getFriendlyError(e)
    } finally {
        isLoading.value = false
    }
}
