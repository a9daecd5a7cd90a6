/*
 * Serves as a (Boolean) -> Unit callback for a switch, and the value it writes under "notify_dtp"
 * is the one NotifyDtpCollector reads back, where a missing key counts as off.
 */
package org.pelbevo.autohelpvrn

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Stores the choice and (un)subscribes from the matching messaging topic.
internal class DtpSwitchListener(private val scope: CoroutineScope, private val context: Context) :
    (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The write is launched on scope and not awaited, so the topic call below runs without
        // waiting for it.
        scope.launch {
            context.dataStore.edit { it[booleanPreferencesKey("notify_dtp")] = checked }
        }
        if (checked) {
            FirebaseMessaging.getInstance().subscribeToTopic("dtp")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("dtp")
        }
    }
}
