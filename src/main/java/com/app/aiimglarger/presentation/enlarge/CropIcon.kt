/*
 * Draws the white crop icon, dimmed while processing runs.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.app.aiimglarger.R

@Composable
fun CropIcon(isProcessing: Boolean) {
    // Dims to 0.4 alpha during processing; it has no click handling of its own.
    Icon(
        Icons.Default.Crop, contentDescription = stringResource(R.string.cd_crop),
        tint = if (isProcessing) Color.White.copy(alpha = 0.4f) else Color.White,
    )
}
