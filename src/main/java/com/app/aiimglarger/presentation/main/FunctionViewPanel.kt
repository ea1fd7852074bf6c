/*
 * Renders the floating function panel without any state of its own: the caller holds the expanded
 * flag and flips it through onExpandToggle, and receives the chosen PhotoAIType through
 * onFunctionSelected. Whether the panel stays open across screens depends only on how the caller
 * keeps that flag.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.PhotoAIType

/**
 * List order is screen order; each entry pairs a function type with its label and icon resources.
 * UPSCALE has no entry, and ENHANCE is labelled with the adjust string.
 */
private val panelFunctions = listOf(
    Triple(PhotoAIType.ENLARGER, R.string.func_enlarger, R.drawable.icons_enlarger),
    Triple(PhotoAIType.BATCH_UPSCALE, R.string.func_batch_upscale, R.drawable.icons_upscale_4k),
    Triple(PhotoAIType.RETOUCH, R.string.func_retouch, R.drawable.icons_retouch),
    Triple(PhotoAIType.ENHANCE, R.string.func_adjust, R.drawable.icons_adjust),
    Triple(PhotoAIType.FILTER, R.string.func_filter, R.drawable.icons_lut)
)

/**
 * Panel floating above the tab bar on Home: a handle that expands or collapses it, and when
 * expanded a row with every function.
 */
@Composable
fun FunctionViewPanel(
    isFunctionViewExpanded: Boolean,
    onFunctionSelected: (PhotoAIType) -> Unit,
    onExpandToggle: () -> Unit,
    bottomPadding: Dp
) {
    // The outer padding comes before the background, so the rounded dark fill sits 12dp in from
    // the sides and 6dp from the top and bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color(0xFF1C1C1E), RoundedCornerShape(20.dp))
    ) {
        // The full-width 30dp strip is the toggle target; the arrow points down when expanded, to
        // collapse, and up when collapsed, to expand.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .clickable(onClick = onExpandToggle),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (isFunctionViewExpanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                contentDescription = "Functions",
                tint = Color.White.copy(alpha = 0.6f)
            )
        }
        // When collapsed only the 30dp handle shows, so the panel's content height goes from 30dp
        // to 120dp when expanded, before the outer padding.
        if (isFunctionViewExpanded) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each of the five entries has weight 1f and they share the width evenly, so
                // SpaceEvenly has no free space to spread.
                panelFunctions.forEach { (type, label, icon) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onFunctionSelected(type) },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Icons are drawable resources drawn without a tint, while the labels are
                        // white.
                        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(36.dp))
                        Text(stringResource(label), color = Color.White, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
