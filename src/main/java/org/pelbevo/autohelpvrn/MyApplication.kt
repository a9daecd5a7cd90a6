package org.pelbevo.autohelpvrn

import android.app.Application

import com.google.firebase.FirebaseApp
import com.yandex.mapkit.MapKitFactory

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Options come from the google_app_id / google_api_key / project_id / gcm_defaultSenderId strings.
        FirebaseApp.initializeApp(this)

        // The key has to be set before initialize, or MapKit will not start.
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
        MapKitFactory.initialize(this)
    }
}
