/*
 * Map tap callback that writes the point into the address field as "lat, lng" text and closes the
 * map dialog.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class MapPointSelected(
    private val address: MutableState<String>,
    private val showMapDialog: MutableState<Boolean>
) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lng: Double) {
        address.value = "$lat, $lng"
        showMapDialog.value = false
    }
}
