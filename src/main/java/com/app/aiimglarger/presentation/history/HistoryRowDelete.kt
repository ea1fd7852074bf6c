/*
 * Each invocation asks the view model to delete the single record given at construction.
 */
package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.HistoryRecord

internal class HistoryRowDelete(
    private val historyViewModel: HistoryViewModel,
    private val record: HistoryRecord
) : () -> Unit {
    override fun invoke() {
        historyViewModel.deleteRecord(record)
    }
}
