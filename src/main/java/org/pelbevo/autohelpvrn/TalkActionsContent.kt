/*
 * Renders the action area of a talk card. When the user counts as near the talk, it shows yes and
 * no vote buttons. Otherwise it shows a location status line and, if GPS is off, a shortcut to the
 * device settings. Each vote button gets its click handler from VoteYesAction or VoteNoAction, and
 * the shared MutableState holders for voting, messages, talks, selection, new point, dialog and
 * map input listener are passed through to them.
 */
package org.pelbevo.autohelpvrn

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.mapview.MapView

import kotlinx.coroutines.CoroutineScope

/**
 * isNowNearby and newDistance are plain values fixed for each instance, so changing them needs a
 * new instance. The MutableState fields are read inside invoke, so changes to them recompose this
 * content.
 */
internal class TalkActionsContent(
    private val isNowNearby: Boolean,
    private val context: Context,
    private val newDistance: Double,
    private val isVotingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val talk: TalkItem,
    private val deviceId: String,
    private val userLocationState: MutableState<Pair<Double, Double>?>,
    private val voteMessageState: MutableState<String>,
    private val outerScope: CoroutineScope,
    private val mapView: MapView,
    private val talksState: MutableState<List<TalkItem>>,
    private val selectedTalkState: MutableState<TalkItem?>,
    private val newTalkPointState: MutableState<Point?>,
    private val showAddDialogState: MutableState<Boolean>,
    private val currentInputListenerState: MutableState<InputListener?>,
    private val localLocationState: MutableState<Pair<Double, Double>?>,
    private val isCheckingState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    androidx.compose.foundation.layout.Column(
      modifier = androidx.compose.ui.Modifier.padding(8.dp),
      horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
            // This flag alone chooses between voting and the status text, and newDistance is only
            // consulted in the status branch.
            if (isNowNearby) {
              androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    8.dp
                  ),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
              ) {
                      // Both buttons take enabled from the same isVotingState, so whenever it is
                      // true neither can be pressed, and a weight of 1 on each splits the row
                      // evenly. The yes action is given userLocationState where the no action
                      // below is given localLocationState in the same argument position.
                      androidx.compose.material3.Button(
                        onClick = VoteYesAction(
          scope,
          talk,
          deviceId,
          isVotingState,
          userLocationState,
          voteMessageState,
          outerScope,
          mapView,
          talksState,
          selectedTalkState,
          newTalkPointState,
          showAddDialogState,
          currentInputListenerState,
        ),
                        modifier = androidx.compose.ui.Modifier.weight(1F),
                        enabled = !isVotingState.value,
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            androidx.compose.ui.graphics.Color(0xFF4CAF50),
                          ),
                      ) {
                        androidx.compose.material3.Text(text = "Да")
                      }
                      androidx.compose.material3.Button(
                        onClick = VoteNoAction(
          scope,
          talk,
          deviceId,
          isVotingState,
          localLocationState,
          voteMessageState,
          outerScope,
          mapView,
          talksState,
          selectedTalkState,
          newTalkPointState,
          showAddDialogState,
          currentInputListenerState,
        ),
                        modifier = androidx.compose.ui.Modifier.weight(1F),
                        enabled = !isVotingState.value,
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            androidx.compose.ui.graphics.Color(0xFFF44336),
                          ),
                      ) {
                        androidx.compose.material3.Text(text = "Нет")
                      }
              }
            } else {
                  // This is queried again on every recomposition. Only the GPS provider is
                  // checked, so a device that has network location but GPS switched off counts as
                  // disabled here.
                  val locationEnabled =
                    (context.getSystemService(android.content.Context.LOCATION_SERVICE)
                      as android.location.LocationManager)
                      .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                  androidx.compose.material3.Text(
                    text = when {
                      // Every branch except the distance one yields the same waiting text, so the
                      // order only decides when the distance is shown.
                      !locationEnabled -> "📍 Определяем местоположение..."
                      localLocationState.value == null && isCheckingState.value -> "📍 Определяем местоположение..."
                      // The distance appears only when a local fix exists and exceeds 1 km. For
                      // example, newDistance 1.234 shows as 1.23, with the decimal separator taken
                      // from the default locale. A distance of exactly 1.0 falls through to the
                      // waiting text, as does a null fix after checking ends.
                      localLocationState.value != null && newDistance > 1.0 -> "📍 Вы в ${String.format("%.2f", newDistance)} км от метки (нужно ≤ 1 км)"
                      else -> "📍 Определяем местоположение..."
                    },
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                  )
                  // The settings shortcut is shown only while the GPS provider is off, with its
                  // click handler built by OpenSettingsAction from the context.
                  if (!locationEnabled) {
                    androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
                    androidx.compose.material3.TextButton(
                      onClick = OpenSettingsAction(context),
                      modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    ) {
                      androidx.compose.material3.Text(
                        text = "Открыть настройки",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                      )
                    }
                  }
            }
    }
  }
}
