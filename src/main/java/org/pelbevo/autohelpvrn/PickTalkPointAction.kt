/*
 * Map-tap handler that, for a point passing isInVoronezhRegion, stores the point as the new talk
 * location and then asks for the add dialog to be shown.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point

class PickTalkPointAction(
    private val newTalkPointState: MutableState<Point?>,
    private val showAddDialogState: MutableState<Boolean>
) : (Point) -> Unit {
    override fun invoke(point: Point) {
        // A point that fails the region check is ignored and neither state is touched.
        if (isInVoronezhRegion(point.latitude, point.longitude)) {
            TalkScreenLambdas.setNewTalkPoint(newTalkPointState, point)
            TalkScreenLambdas.setShowAddDialog(showAddDialogState, true)
        }
    }
}
