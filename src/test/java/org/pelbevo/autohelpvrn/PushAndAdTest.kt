/*
 * Feeds push messages to MyFirebaseMessagingService under Robolectric, then checks the posted
 * notification and what tapping it does to MainActivity's map, and separately checks the native-ad
 * slot. push clears all notifications, gives a RemoteMessage to a newly created service and
 * returns the one notification that results. tapIntent takes the intent held in that
 * notification's PendingIntent, which the test passes to the activity as if the user had tapped
 * it. mapView finds the map in the view tree. Talks are seeded on ApiServerStub before each push,
 * so the count shown on screen goes from 1 to 2.
 */
package org.pelbevo.autohelpvrn

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import com.yandex.mobile.ads.nativeads.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushAndAdTest {
    /**
     * Kotlin runs property initializers and init blocks in textual order, so the server is started
     * and reset before the rule exists. JUnit builds one instance per test method, so each test
     * starts from the reset state.
     */
    init { ApiServerStub.start(); ApiServerStub.reset() }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** Hands [data] to the messaging service as a received message; returns the notification it posts. */
    private fun push(data: Map<String, String>): Notification {
        val manager = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(NotificationManager::class.java)
        // Without cancelAll, the second push in the first test would find two notifications and
        // single() would throw.
        manager.cancelAll()
        // create() runs the service's onCreate before onMessageReceived is called.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("autohelp").setData(data).build())
        // single() throws when there are no notifications or more than one, so each push must post
        // exactly one.
        return shadowOf(manager).allNotifications.single()
    }

    /**
     * savedIntent is the intent Robolectric records inside the PendingIntent; starting the
     * activity with it stands for a tap on the notification.
     */
    private fun tapIntent(n: Notification) = shadowOf(n.contentIntent).savedIntent

    /**
     * This is a depth-first search in child order. It returns the first MapView found, or null
     * when the tree has none.
     */
    private fun mapView(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /**
     * fetchSemanticsNodes reports matches without asserting, so this works as a polling condition
     * for waitUntil.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pushNotificationOpensTheTalksMapCentredOnItsPoint() {
        // Each seeded talk sits at the same point as the pushed coordinates.
        fun seed(text: String) = ApiServerStub.addTalk(AddTalkRequest(51.7, 39.18, text, "other-device", "accident"))
        seed("Авария на мосту")
        val first = push(mapOf("title" to "ДТП", "body" to "Авария на мосту", "lat" to "51.7", "lon" to "39.18", "screen" to "talks"))
        assertEquals("ДТП", first.extras.getString(Notification.EXTRA_TITLE))
        // setup() takes the activity through create, start and resume with the tapped intent as
        // its launch intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tapIntent(first)).setup()
        // map is a lambda, so each call reads the view tree as it is at that moment.
        val map = { mapView(activity.get().window.decorView)!!.map }
        // Point is a data class, so the target must equal (51.7, 39.18) exactly: the pushed
        // strings must parse to those doubles. The "(1)" comes from the single seeded talk.
        rule.waitUntil(10_000) { map().cameraPosition.target == Point(51.7, 39.18) && shows("💬 Сообщения (1)") }

        // The user pans away; the same point pushed again (no title/body: the fixed texts) reaches the
        // running map through pushFlow, which centres it again and reloads the talks (waiting for that
        // reload leaves no request in flight when the test ends).
        map().move(CameraPosition(Point(51.0, 39.0), 10f, 0f, 0f))
        seed("Пробка")
        val second = push(mapOf("lat" to "51.7", "lon" to "39.18"))
        assertEquals("Новая заявка о помощи", second.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Кому-то нужна помощь на дороге!", second.extras.getString(Notification.EXTRA_TEXT))
        // newIntent hands the second tap to the activity that is already running instead of
        // building a new one.
        activity.newIntent(tapIntent(second))
        rule.waitUntil(10_000) { map().cameraPosition.target == Point(51.7, 39.18) && shows("💬 Сообщения (2)") }
        // The activity is torn down explicitly because the empty rule does not own it.
        activity.pause().stop().destroy()
    }

    @Test
    fun adSlotIsEmptyAtStartAndShowsALoadedAdsTitle() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.waitForIdle()
        // Before any ad is set, no view with R.id.title exists, so findViewById returns null.
        assertNull(activity.findViewById<TextView>(R.id.title))
        // The first constructor string is the one the test later expects to see in R.id.title.
        activity.nativeAd.value = NativeAd("Шиномонтаж 24/7", "Рядом с вами", "18+", "Реклама", "tyres.example", "Позвонить", "")
        rule.waitForIdle()
        assertEquals("Шиномонтаж 24/7", activity.findViewById<TextView>(R.id.title).text.toString())
    }
}
