/*
 * Shows two notification switches whose state comes from collecting the settings DataStore, then
 * collapsible sections and rows that open support and terms links. Each row's click handler is a
 * callable object built from the context.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Tab 5: the notification switches (state kept in the settings DataStore), how the service works,
 * and the support and terms links.
 */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays false until the DataStore first emits; after that the switches follow the stored
    // values.
    val notifyDps = remember { mutableStateOf(false) }
    val notifyDtp = remember { mutableStateOf(false) }
    val settingsExpanded = remember { mutableStateOf(false) }
    val howItWorksExpanded = remember { mutableStateOf(false) }

    // Each collector runs while the screen is composed and restarts if the context changes; every
    // preferences emission updates its flag.
    LaunchedEffect(context) { context.dataStore.data.collect(NotifyDpsCollector { notifyDps.value = it }) }
    LaunchedEffect(context) { context.dataStore.data.collect(NotifyDtpCollector { notifyDtp.value = it }) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        // The arrow shows ▲ while the section is open and ▼ while it is closed; the toggle object
        // flips the flag.
        SettingsRow("🔔 Уведомления " + if (settingsExpanded.value) "▲" else "▼", SettingsExpandedToggle(settingsExpanded))
        if (settingsExpanded.value) {
            ListItem(
                headlineContent = { Text("Посты ДПС") },
                trailingContent = { Switch(notifyDps.value, DpsSwitchListener(scope, context)) },
            )
            ListItem(
                headlineContent = { Text("ДТП") },
                trailingContent = { Switch(notifyDtp.value, DtpSwitchListener(scope, context)) },
            )
        }
        SettingsRow("❓ Как это работает " + if (howItWorksExpanded.value) "▲" else "▼", HowItWorksToggle(howItWorksExpanded))
        if (howItWorksExpanded.value) {
            Card(Modifier.fillMaxWidth()) { HelpCardContent(context) }
        }
        SettingsRow("✉️ Написать в поддержку", MailToSupport(context))
        SettingsRow("🌐 Сайт проекта", OpenAutohelpSite(context))
        SettingsRow("📄 Условия использования Яндекс Карт", OpenYandexMapsTerms(context))
        SettingsRow("📄 Условия использования Яндекс Геокодера", OpenYandexGeocoderTerms(context))
    }
}

/**
 * The whole row, not just its text, responds to the click.
 */
@Composable
private fun SettingsRow(label: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable(onClick = onClick))
}
