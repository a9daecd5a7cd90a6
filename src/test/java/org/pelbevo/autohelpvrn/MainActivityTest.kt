package org.pelbevo.autohelpvrn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    init { ApiServerStub.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabBarSwitchesScreens() {
        // Neither check waits for a server reply. Each heading is asserted right after its tab is
        // tapped.
        rule.onNodeWithText("Помощь").performClick()
        rule.onNodeWithText("📋 Данные для заявки").assertExists()
        rule.onNodeWithText("Болталка").performClick()
        rule.onNodeWithText("💬 Сообщения", substring = true).assertExists()
    }
}
