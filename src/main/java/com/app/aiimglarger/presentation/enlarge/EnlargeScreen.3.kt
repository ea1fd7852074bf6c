package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Compare
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.presentation.components.LargeImageView

private val SpacingXS = 8.dp
private val SpacingM = 16.dp

/**
 * Displays the image preview with a button to start comparing it with the original.
 */
@Composable
private fun ImagePreviewSection(
    originalImage: Bitmap,
    displayImage: Bitmap,
    uri: Uri?,
    isComparing: Boolean,
    hasOriginal: Boolean,
    onCompare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Box stacks later children on top, so the bitmap sits beneath LargeImageView and both
        // fill the same bounds; only the fallback branch gives the preview a content description.
        if (hasOriginal && uri != null) {
            androidx.compose.foundation.Image(
                bitmap = displayImage.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            LargeImageView(uri = uri, modifier = Modifier.fillMaxSize())
        } else {
            androidx.compose.foundation.Image(
                bitmap = displayImage.asImageBitmap(),
                contentDescription = stringResource(R.string.cd_preview),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }

        // The compare button shows only when an original exists and comparison is not already
        // active, so it cannot re-trigger itself.
        if (!isComparing && hasOriginal) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(SpacingM),
                contentAlignment = Alignment.TopStart,
            ) {
                // A translucent black circle with a faint white border keeps the white icon
                // readable over both light and dark images.
                IconButton(
                    onClick = onCompare,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape),
                ) {
                    Icon(
                        Icons.Default.Compare,
                        "Compare",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

/**
 * Button for selecting the processing model.
 */
@Composable
private fun ModelButton(
    type: ModelType,
    isSelected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Colours depend only on isSelected; the disabled state changes nothing visually, and the text
    // colour also tints the icon.
    val bg = if (isSelected) Color.White.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.04f)
    val border = if (isSelected) Color.White else Color.White.copy(alpha = 0.16f)
    val text = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f)
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(2.dp, border, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingXS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (type == ModelType.OFFLINE) Icons.Default.Bolt else Icons.Default.Cloud,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = text,
            )
            Text(
                text = stringResource(type.labelRes),
                color = text,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
            )
        }
    }
}
