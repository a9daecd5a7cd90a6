/*
 * Draws a bottom area made of an optional native ad card stacked above a tab bar. Both parts read
 * shared MutableState holders passed in from outside. nativeAd decides whether the card appears.
 * selectedTab is written by tab clicks and also read to ring the current tab, so a click
 * recomposes the bar with the new highlight. The class is itself a composable function value, so
 * callers can pass it wherever a composable lambda is expected.
 */
package org.pelbevo.autohelpvrn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yandex.mobile.ads.nativeads.NativeAd

import org.pelbevo.autohelpvrn.components.NativeAdCard

/**
 * tabs holds (emoji, label) pairs, and a tab's position in this list is the index written to
 * selectedTab.
 */
class MainScreenContent(
    val isDark: Boolean,
    val nativeAd: MutableState<NativeAd?>,
    val tabs: List<Pair<String, String>>,
    val selectedTab: MutableState<Int>,
    val textColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier) {
            // Reading into a local lets the null check smart-cast, since a MutableState property
            // cannot be smart-cast directly.
            val activeAd = nativeAd.value
            if (activeAd != null) {
                // Keying on isDark discards and rebuilds the card's composition whenever the theme
                // flag flips, so any state it remembers starts fresh.
                key(isDark) {
                    NativeAdCard(activeAd, isDark = isDark)
                }
            }
            NavigationBar(
                modifier = Modifier
                    .border(1.dp, MaterialTheme.colorScheme.outline, RectangleShape)
                    .height(60.dp),
                containerColor = if (isDark) Color(0xFF48484A) else Color(0xFFE8F0F4),
                tonalElevation = 0.dp,
            ) {
                tabs.forEachIndexed { index, (emoji, label) ->
                    val tabSelectInteractionSource = remember { MutableInteractionSource() }
                    // Clicking anywhere in the tab column stores that tab's index, with no ripple
                    // because indication is null; for example, the third tab sets selectedTab to
                    // 2.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(
                                interactionSource = tabSelectInteractionSource,
                                indication = null,
                            ) { selectedTab.value = index }
                            .padding(vertical = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The selected tab gets a primary-coloured ring around its icon
                        val isTabSelected = selectedTab.value == index
                        val tabSurfaceBorder = if (isTabSelected) {
                            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            // Unselected tabs still get a border, but it is transparent, so no
                            // ring shows.
                            BorderStroke(1.dp, Color.Transparent)
                        }
                        Surface(
                            modifier = Modifier.size(36.dp),
                            shape = CircleShape,
                            color = Color.Transparent,
                            border = tabSurfaceBorder,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(emoji, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                        Spacer(modifier = Modifier.height(2.dp))
                        // The label is capped at one line in 10 sp text.
                        Text(
                            label,
                            color = textColor,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
