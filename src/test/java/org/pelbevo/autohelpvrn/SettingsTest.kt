/*
 * Checks MainActivity's settings screen in three ways. A notification switch keeps its value after
 * the activity is recreated, the "Как это работает" section folds open and shut, and each link
 * starts an activity with the expected data URI. open taps the settings tab and then a section
 * heading, matched by substring. switch picks toggleable nodes by their order in the semantics
 * tree.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelbevo.autohelpvrn.stub.ApiServerStub
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * This init block comes before the rule property, so the server is running before the rule
     * launches MainActivity.
     */
    init { ApiServerStub.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun open(section: String) {
        rule.onNodeWithText("Настройки").performClick()
        rule.onNodeWithText(section, substring = true).performClick()
    }

    /**
     * Index 0 is the first toggleable node on the screen and index 1 the second.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]

    @Test
    fun dpsSwitchIsStoredAndReadBackWhenTheScreenIsBuiltAgain() {
        open("Уведомления")
        switch(0).assertIsOff().performClick()
        // The click may take effect asynchronously. runCatching turns a failed assertion into
        // false, so waitUntil keeps polling until the switch shows on.
        rule.waitUntil(10_000) { runCatching { switch(0).assertIsOn() }.isSuccess }
        // recreate() destroys and rebuilds the activity. If the switch still reads on afterwards,
        // its value was stored and read back rather than held in memory.
        rule.activityRule.scenario.recreate()
        open("Уведомления")
        rule.waitUntil(10_000) { runCatching { switch(0).assertIsOn() }.isSuccess }
        switch(1).assertIsOff()
    }

    @Test
    fun howItWorksOpensAndClosesAndLinksStartTheirIntents() {
        open("Как это работает")
        rule.onNodeWithText("🌐 Сообщения отовсюду").assertExists()
        // Tapping the same heading again collapses the section, so its text leaves the tree.
        rule.onNodeWithText("Как это работает", substring = true).performClick()
        rule.onNodeWithText("🌐 Сообщения отовсюду").assertDoesNotExist()
        mapOf(
            "Написать в поддержку" to "mailto:support@project-site.example",
            "Сайт проекта" to "https://project-site.example/",
            "Яндекс Карт" to "https://yandex.ru/legal/maps_api/",
            "Яндекс Геокодера" to "https://yandex.ru/legal/geocoder_api/",
        ).forEach { (label, uri) ->
            rule.onNodeWithText(label, substring = true).performScrollTo().performClick()
            // nextStartedActivity removes the oldest recorded start. Each iteration therefore
            // checks the intent started by its own click.
            assertEquals(uri, shadowOf(rule.activity).nextStartedActivity.dataString)
        }
    }
}
