/*
 * Draws the filter tab at a given index from a list of type and label-resource pairs. The tab
 * compares its type with currentFilter to pick its colour and font weight, and a tap only reports
 * the tapped type through onFilterChange. The highlight moves only when the caller passes a new
 * currentFilter, which means building a new instance.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.data.model.PhotoAIType

// Single tab of the history filter row; the selected tab gets a highlighted background.
class FilterTabRowItem(
    private val items: List<Pair<PhotoAIType, Int>>,
    private val currentFilter: PhotoAIType,
    private val onFilterChange: (PhotoAIType) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val (type, labelRes) = items[index]
        val selected = currentFilter == type
        // The background animates between the selected and unselected colours instead of jumping
        // when the selection changes.
        val tabBg by animateColorAsState(
            targetValue = Color(if (selected) 0xFF3478F6 else 0xFF2C2C2E),
            label = "tabBg"
        )
        // Clip comes before background so the fill takes the rounded shape. Padding comes after
        // clickable, so the padded area also responds to taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(tabBg)
                .clickable { onFilterChange(type) }
                .padding(horizontal = 16.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(labelRes),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}
