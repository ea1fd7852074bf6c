/*
 * Draws a clickable back-arrow icon that runs the handler captured at construction.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The Beauty top bar's back arrow. */
internal class BeautyScreenBackButton(val handleBackPressed: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The lambda calls handleBackPressed at click time rather than during composition, so
        // nothing runs until the user taps.
        IconButton(onClick = { handleBackPressed() }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }
    }
}
