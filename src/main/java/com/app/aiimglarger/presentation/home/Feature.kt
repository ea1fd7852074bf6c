/*
 * Holds one feature's display text, vector icon, route string and gradient brush as immutable
 * data.
 */
package com.app.aiimglarger.presentation.home

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

data class Feature(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val route: String,
    val gradient: Brush
)
