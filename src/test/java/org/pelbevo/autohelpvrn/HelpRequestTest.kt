package org.pelbevo.autohelpvrn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.LifecycleRegistry
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp") // the whole form on screen
class HelpRequestTest {
    init { ApiServerStub.start() }

    // A queueing dispatcher, so coroutines resume on the main thread after a network reply, as with
    // the app's main dispatcher (the rule's default resumes them on OkHttp's thread).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Before
    fun openForm() {
        ApiServerStub.reset()
        // The sent request's device_id is checked against this value, so it is set before the form
        // opens.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ANDROID_ID, "dev-help")
        rule.onNodeWithText("Помощь").performClick()
    }

    private fun fill(phone: String, address: String?) {
        rule.onNodeWithText("+7 (ваш номер)").performTextInput(phone)
        rule.onNodeWithText("Описание проблемы").performTextInput("Сел аккумулятор")
        address?.let { rule.onNodeWithText("Адрес или координаты").performTextInput(it) }
        rule.onNodeWithText("✅ Отправить заявку").performClick()
    }

    private fun waitForToast(text: String) =
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun sentRequestWithPhotoAndMapPointShowsInMyRequests() {
        val activity = rule.activity
        // A gallery photo
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        rule.onNodeWithText("Галерея").performClick()
        // Must follow the Галерея click, which starts the picker this answers.
        answerGalleryPick(activity, bytes)
        rule.onNodeWithText("Выбрано: 1").assertExists()
        // The device's place, the map dialog, a tap in its middle, "Выбрать"
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.7; longitude = 39.2 })
        // Counted before the dialog opens, so the check below catches an observer that the map
        // dialog adds and never removes.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        rule.onNodeWithText("📍 Геолокация").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Выбрать").fetchSemanticsNodes().isNotEmpty() }
        // The dialog is the last root. Its centre is the device's place, so the picked point
        // should come out as 51.7, 39.2 within 0.001.
        rule.onAllNodes(isRoot()).onLast().performTouchInput { click(center) }
        rule.onNodeWithText("Выбрать").performClick()
        rule.waitForIdle()
        // The closed map dialog leaves no lifecycle observer behind
        assertEquals(observers, (activity.lifecycle as LifecycleRegistry).observerCount)

        // No typed address, so the map point is sent inside location_text as q=lat,lon.
        fill("+7 (900) 123-45-67", null)
        waitForToast("✅ Заявка отправлена на модерацию!")
        val sent = ApiServerStub.helpRequests.single()
        assertEquals("dev-help", sent.device_id)
        // Sent in the normalised 8-prefixed form, not as typed.
        assertEquals("89001234567", sent.phone)
        assertEquals(listOf(Base64.encodeToString(bytes, Base64.NO_WRAP)), sent.item.photos)
        val (lat, lon) = Regex("q=([\\d.]+),([\\d.]+)").find(sent.item.location_text)!!.destructured
        assertEquals(51.7, lat.toDouble(), 0.001)
        assertEquals(39.2, lon.toDouble(), 0.001)
        // The app went to tab 2, which lists the request
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Сел аккумулятор").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Опубликовано").assertExists()
    }

    @Test
    fun wrongPhoneIsRefused() {
        // The address is valid, so the phone is the only thing refused.
        fill("12345", "ул. Кольцовская, 1")
        waitForToast("❌ Некорректный номер телефона")
        // After a refusal the form keeps what was typed.
        rule.onNodeWithText("Сел аккумулятор").assertExists()
        assertTrue(ApiServerStub.helpRequests.isEmpty())
    }

    @Test
    fun typedPointOutsideRegionIsRefused() {
        // A point in Moscow, outside the region box, so the request is refused before anything is
        // sent.
        fill("89001234567", "55.7558, 37.6173")
        waitForToast("❌ Вы находитесь за пределами Воронежской области.")
        assertTrue(ApiServerStub.helpRequests.isEmpty())
    }
}

/** Answers the app's gallery request, as the picker would, with one photo holding [bytes]. */
internal fun answerGalleryPick(activity: Activity, bytes: ByteArray) {
    val photo = Uri.parse("content://media/external/images/media/7")
    shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(bytes) }
    // Drains started activities until the picker appears. If there is none, the sequence ends at
    // null and first() throws.
    val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .first { it.intent.action == Intent.ACTION_GET_CONTENT }
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
}
