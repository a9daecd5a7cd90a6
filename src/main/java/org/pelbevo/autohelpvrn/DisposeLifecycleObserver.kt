package org.pelbevo.autohelpvrn

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.yandex.mapkit.mapview.MapView

/**
 * Cleanup of MapViewLifecycleEffect: unregisters the observer, then stops the map view, so no later
 * lifecycle event reaches the disposed view.
 */
class DisposeLifecycleObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The view is stopped even while the owner lives on, since no later ON_STOP will reach it
        // once the observer is gone.
        mapView.onStop()
    }
}
