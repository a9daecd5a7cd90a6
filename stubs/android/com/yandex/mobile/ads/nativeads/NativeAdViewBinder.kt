// Stand-in for Yandex Mobile Ads' NativeAdViewBinder: which view of a NativeAdView shows which part of
// an ad, collected by its Builder.
package com.yandex.mobile.ads.nativeads

import android.widget.ImageView
import android.widget.TextView

class NativeAdViewBinder private constructor(builder: Builder) {
    val nativeAdView: NativeAdView = builder.nativeAdView
    val ageView: TextView? = builder.ageView
    val feedbackView: ImageView? = builder.feedbackView
    val iconView: ImageView? = builder.iconView
    val titleView: TextView? = builder.titleView
    val sponsoredView: TextView? = builder.sponsoredView
    val bodyView: TextView? = builder.bodyView
    val domainView: TextView? = builder.domainView
    val callToActionView: TextView? = builder.callToActionView
    val warningView: TextView? = builder.warningView

    /**
     * The real builder also takes media, image, favicon, rating, review count and price views.
     */
    class Builder(internal val nativeAdView: NativeAdView) {
        internal var ageView: TextView? = null
        internal var feedbackView: ImageView? = null
        internal var iconView: ImageView? = null
        internal var titleView: TextView? = null
        internal var sponsoredView: TextView? = null
        internal var bodyView: TextView? = null
        internal var domainView: TextView? = null
        internal var callToActionView: TextView? = null
        internal var warningView: TextView? = null

        fun setAgeView(view: TextView?) = apply { ageView = view }
        fun setFeedbackView(view: ImageView?) = apply { feedbackView = view }
        fun setIconView(view: ImageView?) = apply { iconView = view }
        fun setTitleView(view: TextView?) = apply { titleView = view }
        fun setSponsoredView(view: TextView?) = apply { sponsoredView = view }
        fun setBodyView(view: TextView?) = apply { bodyView = view }
        fun setDomainView(view: TextView?) = apply { domainView = view }
        fun setCallToActionView(view: TextView?) = apply { callToActionView = view }
        fun setWarningView(view: TextView?) = apply { warningView = view }

        fun build() = NativeAdViewBinder(this)
    }
}
