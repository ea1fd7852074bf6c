/*
 * Chooses one of three icon-and-label pairs for a card's save button from the item's flags and
 * lays them out in the caller's row. Branch order sets priority: an item that is saving shows the
 * spinner even if it is also marked saved.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.BatchImageItem

/** Save button content of a batch image card: saving progress, saved state or save action. */
@Composable
internal fun RowScope.BatchImageCardButtonContent(item: BatchImageItem) {
    // The 14 dp spinner with its 2 dp stroke stays close to the 16 dp icons of the other branches,
    // so the row keeps a similar height across states.
    if (item.isSaving) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        // Every branch puts the same 4 dp gap between graphic and label.
        Spacer(Modifier.width(4.dp))
        Text(
            "Saving",
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall
        )
    } else if (item.isSaved) {
        // One string serves as both the icon's description and the visible label, and the label is
        // dimmed to half opacity.
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = stringResource(R.string.cd_saved),
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF34C759).copy(alpha = 0.8f)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.cd_saved),
            color = Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall
        )
    } else {
        // Only this idle state uses a fully opaque, semibold labelMedium label, which sets the
        // tappable action apart from the two status states.
        Icon(
            Icons.Default.Download,
            contentDescription = stringResource(R.string.btn_save),
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFFFA43D)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.btn_save),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}
