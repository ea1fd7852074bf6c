/*
 * Each invocation navigates to a route built from the record id; for example, id 7 gives
 * history_detail/7.
 */
package com.app.aiimglarger.presentation.history

import com.app.aiimglarger.data.model.HistoryRecord

internal class HistoryRowNavigate(
    private val onNavigate: (String) -> Unit,
    private val record: HistoryRecord
) : () -> Unit {
    override fun invoke() {
        onNavigate("history_detail/" + record.id)
    }
}
