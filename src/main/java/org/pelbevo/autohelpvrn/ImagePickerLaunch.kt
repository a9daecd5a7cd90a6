/*
 * Wraps a multi-Uri activity launcher as a no-argument function that opens the picker.
 */
package org.pelbevo.autohelpvrn

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Лямбда для запуска выбора изображений
 */
class ImagePickerLaunch(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>
) : () -> Unit {
    override fun invoke() {
        imagePickerLauncher.launch("image/*")
    }
}
