package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.presentation.theme.primaryColor

// Main action button: starts upscaling, or saves the result once an image has been processed.
// The label and icon reflect the current processing or saving state.
@Composable
private fun ActionButton(
    isProcessing: Boolean,
    isSaving: Boolean,
    processedImage: Bitmap?,
    progress: Float,
    processingStage: String,
    isOffline: Boolean,
    onProcess: () -> Unit,
    onSave: () -> Unit
) {
    // Branch order matters: saving wins over everything, and an existing result shows the save
    // label even if isProcessing is still true.
    val buttonText = when {
        isSaving -> "Saving..."
        processedImage != null -> "Save to Photos"
        isProcessing -> {
            // Expects progress as a 0..1 fraction; toInt truncates, so 0.427 shows as 42%.
            val progressPercent = (progress * 100).toInt()
            when {
                // Checked before isOffline, so a restart is announced in offline mode too.
                processingStage == "restarting" -> "Restarting..."
                // In offline mode the stage name is ignored and only the percentage is shown.
                isOffline -> "Processing $progressPercent%"
                processingStage == "uploading" -> "Uploading... ($progressPercent%)"
                // The server-side stage has no percentage to report.
                processingStage == "processing" -> "Processing..."
                processingStage == "downloading" -> "Downloading... ($progressPercent%)"
                else -> "Uploading $progressPercent%"
            }
        }

        else -> if (isOffline) "Offline Upscaling" else "Online Upscaling"
    }

    // Disabled during either operation, so a second upload or save cannot start.
    val buttonEnabled = !isProcessing && !isSaving
    // Once a result exists, the same button saves instead of reprocessing.
    val onButtonClick = if (processedImage != null) onSave else onProcess

    Button(
        onClick = onButtonClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = buttonEnabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = primaryColor,
            disabledContainerColor = Color.Gray
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Spinner only while saving; the download icon only when a result exists and no save
            // is running.
            if (isSaving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 3.dp
                )
            } else if (processedImage != null) {
                // The icon is decorative because the label already states the action.
                Icon(
                    imageVector = Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }

            Text(
                text = buttonText,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp
                )
            )
        }
    }
}
