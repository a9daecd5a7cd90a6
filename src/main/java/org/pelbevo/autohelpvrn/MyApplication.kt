package org.pelbevo.autohelpvrn

import android.app.Application

import com.yandex.mapkit.MapKitFactory

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // The key has to be set before initialize, or MapKit will not start.
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
        MapKitFactory.initialize(this)
    }
}
