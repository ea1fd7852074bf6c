package com.app.aiimglarger.presentation.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.app.aiimglarger.presentation.history.HistoryViewModel

/**
 * Confirm button of the delete-all history dialog.
 */
public class MainScreen5(
  private val historyViewModel: HistoryViewModel,
  private val showHistoryDeleteAllDialog: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    val model: HistoryViewModel = historyViewModel
    val state: MutableState<Boolean> = showHistoryDeleteAllDialog
    // Deletes all records first, then hides the dialog by setting the shared flag to false.
    TextButton(onClick = {
      model.deleteAllRecords()
      state.value = false
    }) {
      Text("Delete")
    }
  }
}
