package com.app.aiimglarger.presentation.history

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel

// Temporary placeholder until the History issue builds this screen.
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel = hiltViewModel(),
    onNavigateToEditor: (String) -> Unit = {},
    onBack: () -> Unit = {},
    onTaskDone: (String) -> Unit = onNavigateToEditor
) {
}
