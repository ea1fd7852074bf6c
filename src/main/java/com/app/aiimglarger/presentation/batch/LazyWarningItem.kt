/*
 * Places the warning banner inside a lazy list item. It fades and expands vertically in, and fades
 * and shrinks vertically out.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.app.aiimglarger.data.model.BatchImageItem

/** Warning banner shown while idle with images in the list, until dismissed. */
@Composable
internal fun LazyItemScope.LazyWarningItem(columnScope: ColumnScope, showWarning: MutableState<Boolean>, isProcessing: State<Boolean>, imageItems: State<List<BatchImageItem>>) {
    columnScope.AnimatedVisibility(
        visible = showWarning.value && !isProcessing.value && imageItems.value.isNotEmpty(),
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically()
    ) {
        // The dismiss lambda is remembered once, so WarningBanner gets the same instance across
        // recompositions. It only clears the flag, which keeps the banner hidden until something
        // sets the flag again.
        val onDismiss = remember { { showWarning.value = false } }
        WarningBanner(onDismiss)
    }
}
