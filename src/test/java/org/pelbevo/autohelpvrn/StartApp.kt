package org.pelbevo.autohelpvrn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start (README): the server stand-in, then MainActivity as the launcher opens it under
 * Robolectric; each tab is tapped and saved to target/screens as a PNG and the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    init { ApiServerStub.start() }

    @get:Rule
    @OptIn(ExperimentalTestApi::class)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun start() {
        // Relative to the working directory of the test run.
        val out = File("target/screens").apply { mkdirs() }
        // Robolectric's device has no ANDROID_ID of its own; a phone always has one.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "start-device")
        listOf("Лента", "Помощь", "Мои заявки", "Болталка", "Камеры", "Настройки").forEachIndexed { i, tab ->
            rule.onNodeWithText(tab).performClick()
            // Lets the tab's first load from the server finish (its spinner goes).
            val loading = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
            // runCatching: a tab whose spinner never goes is still captured after 10 s.
            runCatching { rule.waitUntil(10_000) { rule.onAllNodes(loading).fetchSemanticsNodes().isEmpty() } }
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Drawn on the UI thread, which the view requires.
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            File(out, "$i-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The unmerged tree lists texts inside merged nodes one by one.
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            File(out, "$i-$tab.txt").writeText(texts.joinToString("\n"))
            println("[$i] $tab: ${File(out, "$i-$tab.png")}")
        }
    }
}
