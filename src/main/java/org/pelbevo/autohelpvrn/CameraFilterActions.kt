package org.pelbevo.autohelpvrn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The filter dialog's handlers. An empty filteredCameras means "no filter": the map then shows
// every camera (reset has no camera list to copy, so it clears the filtered one).

/** Adds value to the chosen violations, or takes it out if it is already chosen. */
class ViolationToggleClick(
    private val value: String,
    private val selectedViolations: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Builds a new set rather than changing the old one, so the state sees a new value and the
     * chips recompose.
     */
    override fun invoke() {
        val current = selectedViolations.value
        selectedViolations.value = if (value in current) current - value else current + value
    }
}

/** Clears the choice and the filter, so every camera shows again, and closes the dialog. */
class ResetFilterClick(
    private val selectedViolations: MutableState<Set<String>>,
    private val filteredCameras: MutableState<List<Camera>>,
    private val showFilterDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectedViolations.value = emptySet()
        filteredCameras.value = emptyList()
        showFilterDialog.value = false
    }
}

/**
 * Keeps the cameras that record at least one chosen violation, and closes the dialog. With nothing
 * chosen the filter is cleared, as reset does.
 */
class ApplyFilterClick(
    private val selectedViolations: MutableState<Set<String>>,
    private val cameras: MutableState<List<Camera>>,
    private val filteredCameras: MutableState<List<Camera>>,
    private val showFilterDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val chosen = selectedViolations.value
        filteredCameras.value = if (chosen.isEmpty()) emptyList() else {
            // A camera passes if any one of its codes is chosen, not all of them.
            cameras.value.filter { camera -> cameraViolations(camera).any { it in chosen } }
        }
        showFilterDialog.value = false
    }
}

/** The violations' codes and Russian labels; the cameras' data may give either. */
internal val VIOLATION_LABELS = linkedMapOf(
    "speed" to "Превышение скорости",
    "red_light" to "Проезд на красный",
    "stop_line" to "Стоп-линия",
    "oncoming" to "Выезд на встречную",
    "bus_lane" to "Полоса ОТ",
    "pedestrian" to "Непропуск пешехода",
    "seatbelt" to "Ремень безопасности",
    "phone" to "Телефон за рулём",
)

/**
 * A camera's violations as codes: its violations field split at commas or semicolons, a known label
 * read as its code (any case), anything else kept as written.
 */
fun cameraViolations(camera: Camera): List<String> =
    camera.violations.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.map { entry ->
        VIOLATION_LABELS.entries.firstOrNull { it.value.equals(entry, ignoreCase = true) }?.key ?: entry
    }

/** A code's label; an unknown code is its own label. */
fun violationLabel(code: String): String = VIOLATION_LABELS[code] ?: code

/** The filter's chips: (label, code) for each violation some camera records, in the labels' order. */
fun violationTypesOf(cameras: List<Camera>): List<Pair<String, String>> {
    // distinct keeps each code once, however many cameras record it.
    val codes = cameras.flatMap { cameraViolations(it) }.distinct()
    // Known codes come first, in VIOLATION_LABELS order, then unknown ones in the order they first
    // appear; e.g. codes [phone, x, speed] give chips for speed, phone, x.
    return (VIOLATION_LABELS.keys.filter { it in codes } + codes.filter { it !in VIOLATION_LABELS })
        .map { Pair(violationLabel(it), it) }
}

@Composable
fun ResetButtonLabel() {
    Text("Сбросить")
}

@Composable
fun ApplyButtonLabel() {
    Text("Применить")
}
