/*
 * Renders one history row and maps the type and status enums to the string resources that the
 * history screens share. The card reads only the record's thumbnail path, type, status and
 * creation time, and sends taps and deletes to the caller's callbacks.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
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
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * An exhaustive when with no else, so a new PhotoAIType value will not compile until it has a
 * label here.
 */
internal fun PhotoAIType.labelRes(): Int = when (this) {
    PhotoAIType.ALL -> R.string.type_all
    PhotoAIType.ENLARGER -> R.string.type_enlarger
    PhotoAIType.UPSCALE -> R.string.type_upscale
    PhotoAIType.BATCH_UPSCALE -> R.string.type_batch_upscale
    PhotoAIType.ENHANCE -> R.string.type_enhance
    PhotoAIType.SHARPEN -> R.string.type_sharpen
    PhotoAIType.FILTER -> R.string.type_filter
    PhotoAIType.RETOUCH -> R.string.type_retouch
}

/**
 * Also exhaustive; HistoryDetailScreen uses it for its status line as well.
 */
internal fun ProcessingStatus.labelRes(): Int = when (this) {
    ProcessingStatus.WAITING -> R.string.status_waiting
    ProcessingStatus.PROCESSING -> R.string.status_processing
    ProcessingStatus.SUCCESS -> R.string.status_succeed
    ProcessingStatus.FAILED -> R.string.status_failed
    ProcessingStatus.CANCELLED -> R.string.status_cancelled
}

/** One history row: thumbnail, type, status and time; tapping opens it, the bin deletes it. */
@Composable
fun HistoryRowCard(record: HistoryRecord, onClick: () -> Unit, onDelete: () -> Unit) {
    // Modifier order matters: clip before background rounds the dark fill, and clickable before
    // padding makes the whole card, padding included, the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1C1C1E))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Loads the local thumbnail file; Crop fills the 64dp square and cuts off the edges of
        // non-square images.
        AsyncImage(
            model = File(record.thumbnailPath),
            contentDescription = null,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the width left over after the thumbnail and the delete button, which
        // keeps the button at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(record.type.labelRes()), color = Color.White)
            Text(stringResource(record.status.labelRes()), color = Color.White.copy(alpha = 0.7f))
            // createTime is taken as epoch milliseconds by Date, and the short date and time
            // follow the device's default locale.
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.createTime)),
                color = Color.White.copy(alpha = 0.5f)
            )
        }
        // A separate button consumes its own tap, so deleting does not also open the row.
        IconButton(onClick = onDelete) {
            Icon(Icons.Outlined.Delete, stringResource(R.string.cd_delete), tint = Color.White.copy(alpha = 0.7f))
        }
    }
}
