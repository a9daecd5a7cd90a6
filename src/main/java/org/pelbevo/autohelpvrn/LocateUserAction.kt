/*
 * Launches a coroutine that fetches the current location and falls back to fixed coordinates with
 * a toast when none is returned. It then publishes the coordinates and opens the map dialog. The
 * isLoading flag is raised for the whole sequence.
 */
package org.pelbevo.autohelpvrn

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LocateUserAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val userLocation: MutableState<Pair<Double, Double>?>,
    private val showMapDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isLoading.value = true
            // The cast requires the supplied context to be an Activity; any other Context throws
            // inside the coroutine.
            val location = MainActivity.getCurrentLocation(context as Activity)
            val coords = if (location != null) {
                Pair(location.latitude, location.longitude)
            } else {
                Toast.makeText(
                    context,
                    "📍 Не удалось определить местоположение, показан центр Воронежа",
                    Toast.LENGTH_SHORT
                ).show()
                // Fallback to the city centre when no location is available
                Pair(
                    51.660781,
                    39.200269
                )
            }
            // The coordinates are written before the dialog flag is raised, so the dialog has them
            // when it opens.
            userLocation.value = coords
            showMapDialog.value = true
            isLoading.value = false
        }
    }
}
