// Stand-in for Yandex Mobile Ads' NativeAd: a loaded ad's texts, written into a binder's views. Nothing
// in the app loads one at start (there is no ad service here).
package com.yandex.mobile.ads.nativeads

import android.view.View
import android.widget.TextView

class NativeAd(
    val title: String,
    val body: String,
    val age: String,
    val sponsored: String,
    val domain: String,
    val callToAction: String,
    val warning: String
) {
    /** Shows each text in its view; a view whose text is empty is hidden. */
    fun bindNativeAd(binder: NativeAdViewBinder) {
        // Icon and feedback views are left untouched here; the real SDK fills them too.
        show(binder.titleView, title)
        show(binder.bodyView, body)
        show(binder.ageView, age)
        show(binder.sponsoredView, sponsored)
        show(binder.domainView, domain)
        show(binder.callToActionView, callToAction)
        show(binder.warningView, warning)
    }

    private fun show(view: TextView?, text: String) {
        view ?: return
        view.text = text
        view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
}
