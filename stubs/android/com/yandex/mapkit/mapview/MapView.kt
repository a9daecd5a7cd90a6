// Stand-in for Yandex MapKit's MapView: a plain android View holding a Map. It draws a plain
// background (darker in night mode) and each placemark's icon (a small dot where it has none) at its
// projected position. A tap on it is a tap at the point under the finger: a placemark there gets its
// tap listeners, else the map's input listeners get onMapTap (onMapLongTap for a long press).
// Projection: Web Mercator around the camera target, 256 * 2^zoom px (times density) for the whole
// world; azimuth and tilt are not applied. screenPoint gives a point's position in the view, so a
// test can tap a geographic point through the real touch path.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.PlacemarkMapObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val map = Map { invalidate() }

    /** True between onStart and onStop, while the map is shown. */
    var isStarted: Boolean = false
        private set

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotRadius = 6 * density
    private val minHitHalfSize = 16 * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    fun onStart() {
        isStarted = true
        invalidate()
    }

    fun onStop() {
        isStarted = false
    }

    /** Where [point] is drawn in this view, in pixels from its top-left corner. */
    fun screenPoint(point: Point): PointF {
        val camera = map.cameraPosition
        val size = worldSize(camera.zoom)
        return PointF(
            (worldX(point.longitude, size) - worldX(camera.target.longitude, size) + width / 2.0).toFloat(),
            (worldY(point.latitude, size) - worldY(camera.target.latitude, size) + height / 2.0).toFloat()
        )
    }

    private fun geoPoint(x: Float, y: Float): Point {
        val camera = map.cameraPosition
        val size = worldSize(camera.zoom)
        val wx = worldX(camera.target.longitude, size) + x - width / 2.0
        val wy = worldY(camera.target.latitude, size) + y - height / 2.0
        val latitude = Math.toDegrees(atan(sinh(PI * (1 - 2 * wy / size))))
        return Point(latitude, wx / size * 360.0 - 180.0)
    }

    private fun worldSize(zoom: Float) = 256.0 * 2.0.pow(zoom.toDouble()) * density

    private fun worldX(longitude: Double, size: Double) = (longitude + 180.0) / 360.0 * size

    private fun worldY(latitude: Double, size: Double): Double {
        val rad = Math.toRadians(latitude.coerceIn(-85.0, 85.0))
        return (1 - ln(tan(PI / 4 + rad / 2)) / PI) / 2 * size
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(if (map.isNightModeEnabled) Color.rgb(34, 38, 48) else Color.rgb(236, 232, 222))
        if (!isStarted) return
        for (placemark in map.mapObjects.placemarks) {
            val at = screenPoint(placemark.geometry)
            val bitmap = placemark.icon?.image
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, at.x - bitmap.width / 2f, at.y - bitmap.height / 2f, null)
            } else {
                paint.color = Color.rgb(30, 110, 230)
                canvas.drawCircle(at.x, at.y, dotRadius, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only taps are handled; drags and pinches neither pan nor zoom, unlike MapKit's view.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (hypot(event.x - downX, event.y - downY) <= touchSlop) {
                    val long = event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()
                    performClick()
                    tapAt(event.x, event.y, long)
                }
            }
        }
        return true
    }

    private fun tapAt(x: Float, y: Float, long: Boolean) {
        val point = geoPoint(x, y)
        if (!long && placemarkAt(x, y)?.tap(point) == true) return
        map.tap(point, long)
    }

    /** The placemark whose icon (or dot) covers (x, y); the nearest, and among equals the top one. */
    private fun placemarkAt(x: Float, y: Float): PlacemarkMapObject? =
        map.mapObjects.placemarks.asReversed()
            .map { it to screenPoint(it.geometry) }
            .filter { (placemark, at) ->
                val bitmap = placemark.icon?.image
                abs(at.x - x) <= max((bitmap?.width ?: 0) / 2f, minHitHalfSize) &&
                    abs(at.y - y) <= max((bitmap?.height ?: 0) / 2f, minHitHalfSize)
            }
            .minByOrNull { (_, at) -> hypot(at.x - x, at.y - y) }
            ?.first
}
