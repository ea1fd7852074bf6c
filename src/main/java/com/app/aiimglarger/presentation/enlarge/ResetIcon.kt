/*
 * Draws the reset icon, bright only when a processed image exists and no processing runs.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

@Composable
fun ResetIcon(hasProcessedImage: Boolean, isProcessing: Boolean) {
    // Either condition failing dims it: for example, a processed image that is still processing
    // gives 0.4 alpha.
    val resetTint = if (hasProcessedImage && !isProcessing) Color.White else Color.White.copy(alpha = 0.4f)
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.btn_reset), tint = resetTint)
}
