/*
 * Pins text scaling at 0.8 for the wrapped content whatever the system font setting is: after each
 * composition a side effect writes that scale into the context's resource configuration, and the
 * content reads a replaced density.
 */
package org.pelbevo.autohelpvrn

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density

// =========================================================================================
//  ZOOM FIX
// =========================================================================================
@Composable
fun FixedScaleContent(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val view = LocalView.current

    // Принудительно ставим масштаб шрифта 0.8 в конфигурации ресурсов
    SideEffect {
        try {
            val configuration = view.context.resources.configuration
            // Work on a copy, so the live configuration changes only through the update call.
            val newConfiguration = Configuration(configuration)
            newConfiguration.fontScale = 0.8f
            view.context.resources.updateConfiguration(newConfiguration, view.context.resources.displayMetrics)
        } catch (e: Exception) {}
    }

    // Pixel density stays the same, so dp sizes are unchanged, while 16.sp at density 2.0 becomes
    // 16 × 0.8 × 2.0 = 25.6 px.
    val newDensity = Density(density = density.density, fontScale = 0.8f)

    CompositionLocalProvider(LocalDensity provides newDensity) {
        content()
    }
}
