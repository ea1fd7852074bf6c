/*
 * Fixed set of three tabs, each pairing a display title with a Material default icon; the order of
 * declaration sets each entry's ordinal.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

public enum class TabItem(
  public val title: String,
  public val icon: ImageVector,
) {
  HOME("Home", Icons.Default.Home),
  HISTORY("History", Icons.Default.History),
  SETTINGS("Settings", Icons.Default.Settings)
}
