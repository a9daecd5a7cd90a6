/*
 * Runs the "Болталка" tab of MainActivity end to end against ApiServerStub, and also unit-checks
 * isSpam, getRemainingHours, formatHours and PickTalkPointAction. setUp resets the server, fixes
 * ANDROID_ID so created talks carry a known device id, grants fine location and gives GPS a fresh
 * last-known fix near the talks' point. tapMap projects a geographic point to pixels with
 * screenPoint and sends real down and up events there. The MapView then decides whether a
 * placemark or the map gets the tap. Tests call openTalks before tapping, because markers and the
 * map's input listener only appear once the first load is done.
 */
package org.pelbevo.autohelpvrn

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class TalkScreenTest {
    // A standard test dispatcher runs the app's coroutines on the test's main thread, as the app's
    // own main dispatcher does (the default one resumes them on OkHttp's threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Talks are seeded with this id to count as the test user's own. Talks created through the app
     * are expected to carry it as device_id.
     */
    private val device = "talk-test-device"
    private val lat = 51.66
    private val lon = 39.2

    @Before
    fun setUp() {
        ApiServerStub.start()
        ApiServerStub.reset()
        // ANDROID_ID is set to device, which is the value addTalkFromMapTapIsListed expects to
        // find stored as device_id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is 0.001° of latitude (about 111 m) north of the talks' point, close to the
            // talk the vote test uses. Its time is now, so it is fresh.
            latitude = lat + 0.001; longitude = lon; time = System.currentTimeMillis()
        })
    }

    /**
     * If the condition never holds within 10 s, waitUntil throws and the test fails.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(timeoutMillis = 10_000, condition)

    private fun exists(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Opens tab 3 and waits for the first load; its markers are drawn after the list fills. */
    private fun openTalks(count: Int) {
        rule.onNodeWithText("Болталка").performClick()
        // The test waits for the placemark count as well as the label, so a later tapMap at a
        // talk's point lands on a marker that already exists.
        waitFor { exists("💬 Сообщения ($count)") && mapView().map.mapObjects.placemarks.size == count }
    }

    private fun mapView(): MapView {
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    /** A finger tap on the map view at the given point, through the stand-in's projection. */
    private fun tapMap(lat: Double, lon: Double) {
        // Touch dispatch runs on the UI thread. screenPoint reads the current camera, so the tap
        // follows any earlier camera move.
        rule.runOnUiThread {
            val view = mapView()
            val at = view.screenPoint(Point(lat, lon))
            val t = SystemClock.uptimeMillis()
            // Down and up use the same pixel 50 ms apart. That stays inside touch slop and under
            // the long-press timeout, so MapView treats it as a short tap: first a placemark hit
            // test, then onMapTap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        }
        // waitForIdle lets Compose react to the tap before the caller looks at the screen.
        rule.waitForIdle()
    }

    private fun addTalkThroughDialog(text: String, atLat: Double = lat, photo: ByteArray? = null) {
        // The map takes taps once the first load has set its input listener.
        waitFor { tapMap(atLat, lon); exists("Новая метка") }
        // onNode requires exactly one node with a set-text action, which is the dialog's field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        photo?.let { bytes ->
            rule.onNodeWithText("📷 Прикрепить фото").performClick()
            // answerGalleryPick receives the bytes to return for the pick that the button started.
            answerGalleryPick(rule.activity, bytes)
            rule.waitForIdle()
        }
        rule.onNodeWithText("Добавить").performClick()
    }

    private fun seedTalk(text: String, owner: String) =
        ApiServerStub.addTalk(AddTalkRequest(lat, lon, text, owner, "danger"))

    @Test
    fun addTalkFromMapTapIsListed() {
        openTalks(0)
        // Base64 with NO_WRAP turns these three bytes into "BwgJ", and that string is what the
        // server should store.
        val photo = byteArrayOf(7, 8, 9)
        addTalkThroughDialog("Яма на правой полосе", photo = photo)
        waitFor { exists("💬 Сообщения (1)") }
        assertEquals("✅ Метка добавлена!", ShadowToast.getTextOfLatestToast())
        // single() also proves exactly one talk reached the server.
        assertEquals(device, ApiServerStub.talks.single().device_id)
        // The photo goes up as its data, not as the device's content address
        assertEquals(listOf(Base64.encodeToString(photo, Base64.NO_WRAP)), ApiServerStub.talks.single().photos)
        rule.onNodeWithText("💬 Сообщения (1)").performClick()
        rule.onNodeWithText("💬 Яма на правой полосе").assertExists()
        // A second mark within two minutes waits
        addTalkThroughDialog("Ещё одна яма", atLat = lat + 0.01)
        waitFor { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("⏳ Подожди") }
        // The server still holds one talk, so the second one was held back on the device.
        assertEquals(1, ApiServerStub.talks.size)
    }

    @Test
    fun spamTextIsRefused() {
        openTalks(0)
        addTalkThroughDialog("Продам шины недорого")
        rule.waitForIdle()
        val toast = ShadowToast.getTextOfLatestToast()
        // Some toast must appear, and it must not be the success text.
        assertTrue(toast != null && toast != "✅ Метка добавлена!")
        assertTrue(ApiServerStub.talks.isEmpty())
    }

    @Test
    fun voteYesNearbyRaisesHours() {
        seedTalk("Гололёд", "other-device")
        // The hours are read from the server before the app loads, for comparison after the vote.
        val before = ApiServerStub.talks.single().current_hours
        openTalks(1)
        // After GC, a listener that nothing else held would be gone, and the tap would fall
        // through to the map's input listener. The sheet opening therefore shows the app keeps its
        // listeners alive.
        System.gc() // the map holds marker tap listeners weakly
        // Tapping the talk's exact point hits its placemark and opens that talk's sheet.
        tapMap(lat, lon)
        waitFor { exists("Да") }
        rule.onNodeWithText("Да").performClick()
        waitFor { exists("✅ Голос учтён") }
        // The server's current_hours must be higher than before the vote.
        assertTrue(ApiServerStub.talks.single().current_hours > before)
        // The sheet shows the reloaded talk
        waitFor { exists("✅ Вы уже голосовали") }
    }

    @Test
    fun commentShowsInSheet() {
        seedTalk("Пробка у моста", "other-device")
        openTalks(1)
        // A reload slower than a second after the comment
        val api = MainActivity.apiService
        // Delegation forwards every ApiService call unchanged except getTalks, which returns its
        // real result only after an extra 3 s.
        MainActivity.apiService = object : ApiService by api {
            override suspend fun getTalks() = api.getTalks().also { delay(3_000) }
        }
        tapMap(lat, lon)
        rule.onNode(hasSetTextAction()).performTextInput("Уже рассосалась")
        rule.onNodeWithContentDescription("Отправить").performClick()
        // The first wait checks the server received the comment. The second checks the sheet's
        // count, which has to survive the slow reload.
        waitFor { ApiServerStub.talks.single().comments.orEmpty().isNotEmpty() }
        waitFor { exists("💬 Комментарии (1)") }
        rule.onNodeWithText("Уже рассосалась").assertExists()
    }

    @Test
    fun ownTalkIsDeletedFromListRow() {
        // The owner equals the test's ANDROID_ID, so the app treats this talk as the user's own
        // and offers deletion.
        seedTalk("Камера сломана", device)
        openTalks(1)
        rule.onNodeWithText("💬 Сообщения (1)").performClick()
        // A "danger" talk's row shows the ⚠️ prefix before its text.
        rule.onNodeWithText("⚠️ Камера сломана").performClick()
        rule.onNodeWithText("🗑 Удалить").performClick()
        waitFor { exists("💬 Сообщения (0)") }
        assertTrue(ApiServerStub.talks.isEmpty())
        assertEquals("🗑 Метка удалена", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun spamRule() {
        assertFalse(isSpam("Яма на дороге у остановки"))
        assertTrue(isSpam("Пишите в t.me/drive"))
        assertTrue(isSpam("Звоните 8 900 123-45-67"))
        assertTrue(isSpam("Дешевые КРЕДИТЫ"))
    }

    @Test
    fun remainingHoursAndFormat() {
        // The timestamp has no zone and uses the default locale. It is set one hour before now.
        val hourAgo = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
            .format(Date(System.currentTimeMillis() - 3_600_000))
        val talk = TalkItem("1", lat, lon, text = "x", icon_type = "danger", timestamp = hourAgo,
            date_formatted = "", current_hours = 3.0)
        // A 3.0-hour life with 1 hour elapsed leaves 2.0, with a tolerance of 0.01 for the time
        // the test takes.
        assertEquals(2.0, getRemainingHours(talk), 0.01)
        // 0.5 − 1 would be negative; the result is held at 0.0.
        assertEquals(0.0, getRemainingHours(talk.copy(current_hours = 0.5)), 0.0)
        // An unparseable timestamp ("вчера") gives back current_hours unchanged, here 4.0.
        assertEquals(4.0, getRemainingHours(talk.copy(timestamp = "вчера", current_hours = 4.0)), 0.0)
        assertEquals("2ч 30мин", formatHours(2.5))
        // 0.75 h is 45 minutes; with no whole hours, the hour part is left out.
        assertEquals("45мин", formatHours(0.75))
    }

    @Test
    fun mapTapOutsideRegionIsIgnored() {
        val point = mutableStateOf<Point?>(null)
        val show = mutableStateOf(false)
        // A point far from (lat, lon) is rejected: neither the point nor the dialog flag is set.
        PickTalkPointAction(point, show)(Point(55.75, 37.62))
        assertNull(point.value)
        assertFalse(show.value)
        // A point in the region is stored and sets the flag that shows the add dialog.
        PickTalkPointAction(point, show)(Point(lat, lon))
        assertEquals(lat, point.value!!.latitude, 0.0)
        assertTrue(show.value)
    }
}
