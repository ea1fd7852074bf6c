/*
 * Renders the history row at a given index by handing its record, a navigate handler and a delete
 * handler to the row card. The navigate handler is remembered per callback and record, while a new
 * delete handler is built on every recomposition.
 */
package com.app.aiimglarger.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.app.aiimglarger.data.model.HistoryRecord

class HistoryItemContent(
    private val items: List<HistoryRecord>,
    private val onNavigate: (String) -> Unit,
    private val historyViewModel: HistoryViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val record = items[index]
        val onClick = remember(onNavigate, record) { HistoryRowNavigate(onNavigate, record) }
        HistoryRowCard(record, onClick, HistoryRowDelete(historyViewModel, record))
    }
}
