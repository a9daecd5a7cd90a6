/*
 * Acts as the body of a Compose DisposableEffect, forwarding the owner's START and STOP events to
 * the MapView. The observer is registered when the effect runs, and the returned
 * DisposeLifecycleObserver gets the owner, observer and map view for disposal.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MapViewLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner, private val mapView: MapView, private val scope: CoroutineScope) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_RESUME -> {
                    scope.launch {
                        delay(300)
                    }
                }
                else -> {}
            }
        }

        // Adding an observer to a lifecycle already past STARTED replays the missed events, so
        // onStart reaches the map view even when the effect runs late.
        lifecycleOwner.lifecycle.addObserver(observer)

        return DisposeLifecycleObserver(
            lifecycleOwner = lifecycleOwner,
            observer = observer,
            mapView = mapView
        )
    }
}
