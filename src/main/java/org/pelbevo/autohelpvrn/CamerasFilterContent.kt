/*
 * Builds the violation filter panel: a title, a wrapping group of toggle chips, and reset and
 * apply buttons. Each pair in the list supplies the chip's visible text first and its matching
 * value second. A chip is shown as selected only when that value is in the shared selection set.
 * The chip, reset and apply handlers are separate objects that all receive the same MutableState
 * holders, so any change they make shows up here on the next recomposition.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CamerasFilterContent(
    private val violationTypes: List<Pair<String, String>>,
    private val selectedViolations: MutableState<Set<String>>,
    private val filteredCameras: MutableState<List<Camera>>,
    private val showFilterDialog: MutableState<Boolean>,
    private val cameras: MutableState<List<Camera>>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "🔍 Фильтр по нарушениям",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = Int.MAX_VALUE
            ) {
                violationTypes.forEach { (ruLabel, enValue) ->
                    val selected = selectedViolations.value.contains(enValue)
                    // Because it is keyed on the value, the handler is created once per violation
                    // type and reused across recompositions, and it is rebuilt only if the value
                    // at that position changes.
                    val onClick = remember(enValue) {
                        ViolationToggleClick(enValue, selectedViolations)
                    }
                    FilterChip(
                        selected = selected,
                        onClick = onClick,
                        label = { Text(ruLabel) },
                        modifier = Modifier.height(32.dp)
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Remembered with no keys, so the handler keeps the state holders from the first
                // composition. Since it holds the holders themselves, it still sees their later
                // values.
                val resetClick = remember {
                    ResetFilterClick(selectedViolations, filteredCameras, showFilterDialog)
                }
                TextButton(onClick = resetClick) { ResetButtonLabel() }
                Spacer(Modifier.width(8.dp))
                val applyClick = remember {
                    ApplyFilterClick(selectedViolations, cameras, filteredCameras, showFilterDialog)
                }
                Button(onClick = applyClick) { ApplyButtonLabel() }
            }
        }
    }
}
