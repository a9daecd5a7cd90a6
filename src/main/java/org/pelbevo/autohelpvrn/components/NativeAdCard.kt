/*
 * Shows a native ad in Compose by inflating an XML ad layout into an AndroidView and binding the
 * ad to it. The light or dark layout is picked from isDark. The ad is bound once, inside the
 * factory.
 */
package org.pelbevo.autohelpvrn.components

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import org.pelbevo.autohelpvrn.R

@Composable
fun NativeAdCard(nativeAd: NativeAd, isDark: Boolean = false) {
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 0.dp, vertical = 0.dp),
        factory = { context ->
            val nativeAdLayoutRes = if (isDark) R.layout.activity_custom_native_ad_dark else R.layout.activity_custom_native_ad
            val adView = LayoutInflater.from(context)
                .inflate(nativeAdLayoutRes, null) as NativeAdView
            val nativeAdViewBinder = NativeAdViewBinder.Builder(adView)
                .setAgeView(adView.findViewById<TextView>(R.id.age))
                .setFeedbackView(adView.findViewById<ImageView>(R.id.feedback))
                .setIconView(adView.findViewById<ImageView>(R.id.icon))
                .setTitleView(adView.findViewById<TextView>(R.id.title))
                .setSponsoredView(adView.findViewById<TextView>(R.id.sponsored))
                .setBodyView(adView.findViewById<TextView>(R.id.body))
                .setDomainView(adView.findViewById<TextView>(R.id.domain))
                .setCallToActionView(adView.findViewById<TextView>(R.id.call_to_action))
                .setWarningView(adView.findViewById<TextView>(R.id.warning))
                .build()
            nativeAd.bindNativeAd(nativeAdViewBinder)
            adView
        }
    )
}
