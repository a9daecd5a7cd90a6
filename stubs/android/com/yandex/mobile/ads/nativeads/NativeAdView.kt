// Stand-in for Yandex Mobile Ads' NativeAdView: the FrameLayout at the root of an ad's layout
// (res/layout/activity_custom_native_ad*.xml inflate it), holding the views an ad is bound into.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
