package com.app.aiimglarger.presentation.enlarge

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ModelType

/**
 * The same enabled flag goes to every button, so the whole choice locks or unlocks together.
 */
@Composable
private fun ModelSelection(
    selectedModel: ModelType,
    onModelSelected: (ModelType) -> Unit,
    enabled: Boolean
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // There is one button per ModelType entry, in declaration order, so adding an entry adds a
        // button. Each button gets weight 1f, which gives it an equal share of the row.
        ModelType.entries.forEach { model ->
            ModelButton(
                model,
                selectedModel == model,
                { onModelSelected(model) },
                enabled,
                Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun ResolutionInfo(
    originalWidth: Int,
    originalHeight: Int,
    outputWidth: Int,
    outputHeight: Int,
    isCompleted: Boolean,
    isOutputLimited: Boolean = false,
    isOnlineModeSelected: Boolean = false,
    onInfoClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "$originalWidth × $originalHeight",
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
        )
        
        // The arrow has a null contentDescription, so screen readers skip it and read only the two
        // sizes.
        Icon(
            imageVector = Icons.Default.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = Color.White.copy(alpha = 0.4f)
        )
        
        Text(
            text = "$outputWidth × $outputHeight",
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        )
        
        // Only one trailing icon is shown. Completion outranks the output-limit warning, which
        // outranks the online-mode hint, so a finished job never shows a warning.
        if (isCompleted) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = stringResource(R.string.cd_completed),
                modifier = Modifier.size(14.dp),
                tint = Color.Green
            )
        } else if (isOutputLimited) {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = stringResource(R.string.cd_output_limited),
                modifier = Modifier.size(14.dp),
                tint = Color(0xFFFFCC00)
            )
        } else if (isOnlineModeSelected) {
            // This is the only clickable icon. With the default onInfoClick it is still clickable
            // but does nothing.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = stringResource(R.string.label_online_resolution_limit_title),
                modifier = Modifier
                    .size(14.dp)
                    .clickable(onClick = onInfoClick),
                tint = Color(0xFFFFCC00)
            )
        }
    }
}
