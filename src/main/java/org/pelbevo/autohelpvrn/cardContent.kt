package org.pelbevo.autohelpvrn

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The content of one request's card in MyRequestsLazyContent: RequestCardContent with the states
 * its close button updates.
 */
fun cardContent(
    request: UserRequest,
    status: String,
    statusText: String,
    scope: CoroutineScope,
    deviceId: String,
    context: Context,
    requests: MutableState<List<UserRequest>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    RequestCardContent(request, status, statusText, scope, deviceId, context, requests, errorMessage, isLoading)
}
