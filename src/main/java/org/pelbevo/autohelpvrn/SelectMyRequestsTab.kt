/*
 * Switches the shared selected-tab state to index 2, the third tab.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.runtime.MutableState

class SelectMyRequestsTab(val selectedTab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        selectedTab.value = 2
    }
}
