package org.pelbevo.autohelpvrn

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the DPS notification flag, defaulting to off.
class NotifyDpsCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    /**
     * The key name must match the one DpsSwitchListener writes; an unset key reads as false.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[booleanPreferencesKey("notify_dps")] ?: false)
    }
}
