package org.pelbevo.autohelpvrn

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// The app's settings file: DpsSwitchListener / DtpSwitchListener write it, the Notify*Collectors read it.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
