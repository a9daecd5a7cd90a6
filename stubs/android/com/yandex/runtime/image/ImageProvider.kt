// Stand-in for Yandex MapKit's ImageProvider: the bitmap of a placemark icon, from a drawable resource
// (drawn into a bitmap the first time it is needed) or from a ready bitmap.
package com.yandex.runtime.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat

class ImageProvider private constructor(load: () -> Bitmap) {
    val image: Bitmap by lazy(load)

    companion object {
        @JvmStatic
        fun fromResource(context: Context, resourceId: Int): ImageProvider = ImageProvider {
            val drawable = requireNotNull(ContextCompat.getDrawable(context, resourceId)) {
                "No drawable $resourceId"
            }
            val fallback = (24 * context.resources.displayMetrics.density).toInt()
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: fallback
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: fallback
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                drawable.setBounds(0, 0, width, height)
                drawable.draw(Canvas(it))
            }
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap): ImageProvider = ImageProvider { bitmap }
    }
}
