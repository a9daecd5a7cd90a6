package org.pelbevo.autohelpvrn

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class CamerasTest {
    init { ApiServerStub.start() }

    // Network answers resume the app's coroutines on OkHttp's threads; a standard test dispatcher
    // runs them on the main thread instead, as the app's own dispatcher does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Depth-first search of the view tree for the first MapView. It returns null when no map is
     * shown, and placemarks() then counts zero.
     */
    private fun mapView(v: View = rule.activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    private fun placemarks() = mapView()?.map?.mapObjects?.placemarks?.size ?: 0

    /**
     * Idles the composition before each count, so markers drawn after a load are seen. It fails
     * after 10 s.
     */
    private fun awaitPlacemarks(n: Int) = rule.waitUntil(10_000) { rule.waitForIdle(); placemarks() == n }

    @Test
    fun mapShowsCamerasAndFilterNarrowsThem() {
        rule.onNodeWithText("Камеры").performClick()
        awaitPlacemarks(5)

        val view = mapView()!!
        System.gc() // the map holds marker tap listeners weakly
        // The marker's own screen spot, taken from the map's projection. A down and an up 50 ms
        // apart at that spot read as a tap.
        val at = view.screenPoint(Point(51.6792, 39.1903))
        val now = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        }
        rule.onNodeWithText("📷 ул. Плехановская, 53").assertExists()
        rule.onNodeWithText("Нарушения: Превышение скорости, Проезд на красный").assertExists()
        rule.onNodeWithText("Закрыть").performClick()

        // Choosing only Стоп-линия leaves 2 of the 5 cameras. The filter button then carries the
        // count of chosen types, "🔍1".
        rule.onNodeWithText("🔍").performClick()
        rule.onNodeWithText("Стоп-линия").performClick()
        rule.onNodeWithText("Применить").performClick()
        awaitPlacemarks(2)

        rule.onNodeWithText("🔍1").performClick()
        rule.onNodeWithText("Сбросить").performClick()
        awaitPlacemarks(5)

        // The permission is granted and a last-known fix is set before 📍 is tapped, so the button
        // has a place to centre on; 51.7 is checked below.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.7; longitude = 39.2 })
        rule.onNodeWithText("📍").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "📍 Вы здесь!" }
        assertEquals(51.7, view.map.cameraPosition.target.latitude, 1e-9)
    }

    @Test
    fun filterKeepsCamerasWithAnyChosenViolation() {
        fun cam(v: String) = Camera(v, 51.6, 39.2, "", v)
        val all = listOf(cam("Превышение скорости"), cam("speed; stop_line"), cam("Проезд на красный"))
        val chosen = mutableStateOf(emptySet<String>())
        val filtered = mutableStateOf(emptyList<Camera>())
        val open = mutableStateOf(true)
        // "speed" matches both the Russian label and the code list "speed; stop_line", so two of
        // the three cameras pass. Applying also closes the dialog.
        ViolationToggleClick("speed", chosen)()
        ApplyFilterClick(chosen, mutableStateOf(all), filtered, open)()
        assertEquals(all.take(2), filtered.value)
        assertFalse(open.value)

        // A second toggle deselects the type. With nothing chosen the filter keeps no cameras, not
        // all of them.
        ViolationToggleClick("speed", chosen)()
        ApplyFilterClick(chosen, mutableStateOf(all), filtered, open)()
        assertEquals(emptyList<Camera>(), filtered.value)
        // Duplicates are merged, and pairs come out ordered by label, not by first appearance
        // (which would put stop_line before red_light).
        assertEquals(listOf("Превышение скорости" to "speed", "Проезд на красный" to "red_light",
            "Стоп-линия" to "stop_line"), violationTypesOf(all))
    }
}
