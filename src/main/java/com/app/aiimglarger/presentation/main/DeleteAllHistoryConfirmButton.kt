/*
 * Confirm button for a delete-all-history dialog: a click asks the history view model to delete
 * all records, then sets the shared dialog flag to false so the dialog closes.
 */
package com.app.aiimglarger.presentation.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.app.aiimglarger.presentation.history.HistoryViewModel

public class DeleteAllHistoryConfirmButton(
  private val historyViewModel: HistoryViewModel,
  private val showHistoryDeleteAllDialog: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    TextButton(onClick = {
      historyViewModel.deleteAllRecords()
      showHistoryDeleteAllDialog.value = false
    }) {
      Text("Delete")
    }
  }
}
