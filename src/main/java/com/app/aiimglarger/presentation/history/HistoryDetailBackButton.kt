/*
 * Wraps a back callback in an icon button that shows the auto-mirrored back arrow. Invoking the
 * instance inside a composable draws the button, and each tap calls onBack.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the history detail top bar.
internal class HistoryDetailBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(): Unit = IconButton(onClick = onBack) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
