package org.pelbevo.autohelpvrn

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Result of sendHelpRequest for the help form: on success clears the form and reports the sent
 * request to the caller (which then shows the user's requests).
 */
class HelpRequestResultCallback(
    private val selectedImages: SnapshotStateList<Uri>,
    private val onRequestSent: () -> Unit,
    private val phone: MutableState<String>,
    private val description: MutableState<String>,
    private val address: MutableState<String>,
    private val photosBase64: MutableState<List<String>>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // On failure nothing changes here; sendHelpRequest has already shown the reason as a
        // toast.
        if (success) {
            // Fields are cleared only on success, so a rejected request keeps the user's input
            // for correction.
            phone.value = ""
            description.value = ""
            address.value = ""
            // Clearing the list also retriggers the conversion effect, which then yields an empty
            // list; the explicit reset below makes the state empty without waiting for it.
            selectedImages.clear()
            photosBase64.value = emptyList()
            // Called last, so the form is already empty if the caller then leaves this screen.
            onRequestSent()
        }
    }
}
