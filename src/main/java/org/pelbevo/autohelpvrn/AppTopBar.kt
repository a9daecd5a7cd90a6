/*
 * Shows the app name from string resources as the title of a Material 3 top bar; that API is
 * experimental, hence the opt-in.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The help form's top bar: the app's title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar() {
    TopAppBar(title = { Text(stringResource(R.string.app_name)) })
}
