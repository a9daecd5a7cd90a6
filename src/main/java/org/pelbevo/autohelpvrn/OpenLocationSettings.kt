package org.pelbevo.autohelpvrn

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Opens the system location settings screen, e.g. when location is turned off.
 */
class OpenLocationSettings(private val context: Context) : () -> Unit {
    override fun invoke() { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
}

/** The name TalkActionsContent uses for the same action. */
typealias OpenSettingsAction = OpenLocationSettings
