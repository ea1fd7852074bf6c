/*
 * Draws one tappable filter-category label for a lazy list, in full white and semibold when it
 * matches the current selection and half-transparent otherwise; a tap passes the category to the
 * view model and hides the preset intensity control.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.aiimglarger.data.model.FilterCategory

@Composable
internal fun LazyItemScope.AdjustFeatureControlPanelItem(
    index: Int,
    categories: List<FilterCategory>,
    selectedCategory: State<FilterCategory>,
    viewModel: ImageAdjustViewModel
) {
    // index must lie in 0 until categories.size, or this lookup throws IndexOutOfBoundsException.
    val category = categories[index]
    // Reading selectedCategory.value during composition makes this item recompose whenever the
    // selection changes.
    val isSelected = category == selectedCategory.value
    val name = stringResource(category.stringResId)
    Text(
        text = name,
        modifier = Modifier
            .clickable {
                viewModel.updatePresetCategory(category)
                viewModel.hidePresetIntensity()
            }
            .padding(4.dp),
        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.5f),
        fontSize = 16.sp,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
    )
}
