/*
 * Draws one equal-width column for each TabItem entry, tints the selected one PrimaryBlue and the
 * rest translucent white, and reports taps through onTabSelected, so the caller owns which tab is
 * selected.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.presentation.theme.PrimaryBlue

/** Bottom tab bar, 54dp tall above the navigation-bar inset. */
@Composable
fun CustomTabBar(
    selectedTab: TabItem,
    onTabSelected: (TabItem) -> Unit,
    bottomPadding: Dp
) {
    // Padding comes before height, so the 54dp content sits above bottomPadding and the background
    // fills the inset too. Example: a 24dp inset makes the bar 78dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1C1C1E))
            .padding(bottom = bottomPadding)
            .height(54.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // Tab order and count follow the enum's declaration order.
        TabItem.entries.forEach { tab ->
            val color = if (tab == selectedTab) PrimaryBlue else Color.White.copy(alpha = 0.6f)
            // fillMaxHeight makes the whole 54dp cell the touch target, not just the icon and
            // label.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onTabSelected(tab) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(tab.icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                Text(tab.title, color = color, fontSize = 11.sp)
            }
        }
    }
}
