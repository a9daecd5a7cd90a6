// Stand-in for Yandex MapKit's MapKitFactory: the map library is not served here, so the key and the
// context given at start are only kept; the stand-in MapView draws without them.
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    var apiKey: String? = null
        private set
    var applicationContext: Context? = null
        private set

    @JvmStatic
    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }
}
