package org.pelbevo.autohelpvrn

import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.pelbevo.autohelpvrn.ui.screens.extractLocationInfo
import java.io.ByteArrayOutputStream
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class FeedTest {
    init {
        ApiServerStub.start()
        ApiServerStub.reset()
        // An 8x8 PNG, so the card gets an image it can actually decode and show.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        ApiServerStub.addHelp(HelpRequest("dev-1", "89131234567", "Сел аккумулятор, нужен прикуриватель",
            51.672, 39.184, null, listOf(Base64.getEncoder().encodeToString(png))))
    }

    // Network answers resume the app's coroutines on OkHttp's threads; a standard test dispatcher
    // runs them on the main thread instead, as the app's own dispatcher does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun feedShowsStoredRequestWithContactAndPhotos() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Сел аккумулятор", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // With no location text, the card shows the coordinates to five decimals: 51.672 becomes
        // 51.67200.
        rule.onNodeWithText("📍 51.67200, 39.18400").assertExists()
        rule.onNodeWithText("Актуально", substring = true).assertExists()

        rule.onNodeWithText("Показать номер").performClick()
        // Masked number: the first four and last two digits stay, and the five between become
        // stars.
        rule.onNodeWithText("📞 8913*****67").assertExists()
        rule.onNodeWithText("Скрыть номер").performClick()
        rule.onNodeWithText("📞 8913*****67").assertDoesNotExist()

        rule.onNodeWithText("Показать фото").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("Скрыть фото").performClick()
        // Waits for the button to flip back before counting, so the zero isn't read while the
        // photo row is still open.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Показать фото")).fetchSemanticsNodes().size == 1 }
        assertEquals(0, rule.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().size)
    }

    @Test
    fun locationTextSplitsIntoPlaceAndMapLink() {
        val link = "https://www.google.com/maps?q=51.672,39.184"
        assertEquals(Pair("51.672, 39.184", link), extractLocationInfo("[51.672, 39.184]($link)"))
        assertEquals(Pair("у моста 51.672", link), extractLocationInfo("у моста [51.672]($link)"))
        assertEquals(Pair("ул. Кольцовская, 9", ""), extractLocationInfo(" ул. Кольцовская, 9 "))
    }
}
