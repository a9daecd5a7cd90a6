/*
 * Cleanup for a disposable effect: when it is disposed, it removes the observer from the owner's
 * lifecycle and stops the map view if one is set.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.yandex.mapkit.mapview.MapView

class YandexMapWithCamerasDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // If disposal happens before any map view exists, only the observer is removed.
        mapView.value?.onStop()
    }
}
