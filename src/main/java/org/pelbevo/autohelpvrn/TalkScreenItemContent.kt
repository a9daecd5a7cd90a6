/*
 * Holds one talk, its device and vote flags, coroutine scopes, map view, context and the screen's
 * MutableState holders, then renders them by passing each one unchanged to TalkSheetContent inside
 * FixedScaleContent. The state holders are shared references, so any write made inside
 * TalkSheetContent appears wherever the same holders are read.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor properties are read-only references, while the MutableState holders they point
 * to can still change and trigger recomposition in their readers.
 */
class TalkScreenItemContent(
    private val talk: TalkItem,
    private val deviceId: String,
    private val hasVoted: Boolean,
    private val isNearby: Boolean,
    private val remaining: Double,
    private val scope: CoroutineScope,
    private val loadedPhotosState: MutableState<List<Bitmap>?>,
    private val isLoadingPhotosState: MutableState<Boolean>,
    private val showPhotosState: MutableState<Boolean>,
    private val mapScope: CoroutineScope,
    private val mapView: MapView?,
    private val talksState: MutableState<List<TalkItem>>,
    private val selectedTalkState: MutableState<TalkItem?>,
    private val newTalkPointState: MutableState<Point?>,
    private val showAddDialogState: MutableState<Boolean>,
    private val currentInputListenerState: MutableState<InputListener?>,
    private val voteMessageState: MutableState<String>,
    private val isVotingState: MutableState<Boolean>,
    private val userLocationState: MutableState<Pair<Double, Double>?>,
    private val context: Context,
    private val cachedLocationState: MutableState<Pair<Double, Double>?>
) {
    @Composable
    fun Content() {
        // TalkSheetContent is the content lambda of FixedScaleContent, so it is composed inside
        // whatever that wrapper applies.
        FixedScaleContent {
        // Arguments map one-to-one by name, and mapView may be null and is forwarded as is; a new
        // constructor field must also be added here, or TalkSheetContent never receives it.
        TalkSheetContent(
            talk = talk,
            deviceId = deviceId,
            hasVoted = hasVoted,
            isNearby = isNearby,
            remaining = remaining,
            scope = scope,
            loadedPhotosState = loadedPhotosState,
            isLoadingPhotosState = isLoadingPhotosState,
            showPhotosState = showPhotosState,
            mapScope = mapScope,
            mapView = mapView,
            talksState = talksState,
            selectedTalkState = selectedTalkState,
            newTalkPointState = newTalkPointState,
            showAddDialogState = showAddDialogState,
            currentInputListenerState = currentInputListenerState,
            voteMessageState = voteMessageState,
            isVotingState = isVotingState,
            userLocationState = userLocationState,
            context = context,
            cachedLocationState = cachedLocationState
        )
        }
    }
}
