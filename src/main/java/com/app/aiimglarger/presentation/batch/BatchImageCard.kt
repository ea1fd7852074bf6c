/*
 * Draws one batch item as a card, plus a dismissible warning banner shown above the list. The card
 * shows the upscaled output once it exists and the original before that, with 2x and 4x scale
 * chips that lock while any processing runs. The item's status picks both the line under the chips
 * and the label of a single action button. Because of this, onProcessClick must tell cancel,
 * preview and upscale apart from the item's status.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus
import com.app.aiimglarger.presentation.theme.PrimaryBlue

/**
 * An item whose scale is neither 2 nor 4 shows no selected chip.
 */
private val batchScales = listOf(2, 4)

/**
 * One image of the batch: thumbnail, name and size, its scale choice, its state or progress, the
 * action for that state, saving once done, and deleting.
 */
@Composable
fun BatchImageCard(
    item: BatchImageItem,
    isProcessing: Boolean,
    currentIndex: Int,
    index: Int,
    progress: Float,
    currentStage: String,
    onItemClick: () -> Unit,
    onProcessClick: () -> Unit,
    onUpscalePercentChange: (Int) -> Unit,
    onSave: () -> Unit = {},
    onDelete: () -> Unit = {}
) {
    // The whole card calls onItemClick, while the chips, save row and buttons inside it handle
    // their own taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1C1C1E))
            .clickable(onClick = onItemClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The output uri wins once it is set, so a finished item shows its result.
        AsyncImage(
            model = item.outputUri ?: item.originalImageUri,
            contentDescription = null,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, color = Color.White)
            // The size comes from originalSize, so it stays the input size even after the upscale
            // finishes.
            Text("${item.originalSize.width} × ${item.originalSize.height}", color = Color.White.copy(alpha = 0.6f))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips are locked by the batch-wide isProcessing flag, not by this item's own
                // status.
                batchScales.forEach { scale ->
                    val selected = item.scale == scale
                    Text(
                        "${scale}x",
                        color = if (selected) Color.White else Color.White.copy(alpha = 0.5f),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) PrimaryBlue else Color(0xFF2C2C2E))
                            .clickable(enabled = !isProcessing) { onUpscalePercentChange(scale) }
                            .padding(horizontal = 10.dp, vertical = 3.dp)
                    )
                }
            }
            when (item.status) {
                BatchStatus.PROCESSING -> {
                    // The stage text shows only for the item at currentIndex, while every
                    // PROCESSING item draws the same shared progress value.
                    if (index == currentIndex && currentStage.isNotEmpty()) {
                        Text(currentStage, color = Color.White.copy(alpha = 0.7f))
                    }
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                }
                // Only a completed item offers the save row, and its content comes from
                // BatchImageCardButtonContent.
                BatchStatus.COMPLETED -> Row(
                    modifier = Modifier.clickable(onClick = onSave),
                    verticalAlignment = Alignment.CenterVertically
                ) { BatchImageCardButtonContent(item) }
                // The item's own error message is preferred over the generic failed text.
                BatchStatus.FAILED -> Text(item.errorMessage ?: stringResource(R.string.status_failed), color = Color(0xFFFF453A))
                BatchStatus.CANCELLED -> Text(stringResource(R.string.status_cancelled), color = Color.White.copy(alpha = 0.6f))
                BatchStatus.PENDING -> Text(stringResource(R.string.status_waiting), color = Color.White.copy(alpha = 0.6f))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // PROCESSING maps to cancel and COMPLETED to preview; FAILED, CANCELLED and PENDING
            // map to upscale. All three labels call the same onProcessClick.
            val action = when (item.status) {
                BatchStatus.PROCESSING -> stringResource(R.string.btn_cancel)
                BatchStatus.COMPLETED -> stringResource(R.string.cd_preview)
                else -> stringResource(R.string.type_upscale)
            }
            TextButton(onClick = onProcessClick) { Text(action) }
            // Delete stays enabled in every status, including while the item is processing.
            IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, stringResource(R.string.cd_delete), tint = Color.White.copy(alpha = 0.7f))
            }
        }
    }
}

/** Dismissible hint above the batch list. */
@Composable
fun WarningBanner(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF3A2F12))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The message takes the remaining width, so the OK button keeps its size at the end of the
        // row.
        Text(stringResource(R.string.label_upscale_warning), color = Color(0xFFFFCC00), modifier = Modifier.weight(1f))
        // Hiding the banner is left to onDismiss, since the banner keeps no state of its own.
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.btn_ok)) }
    }
}
