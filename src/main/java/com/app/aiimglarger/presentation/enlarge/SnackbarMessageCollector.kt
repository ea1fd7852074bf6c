/*
 * Turns each collected string into a snackbar.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until dismissed, so messages display one at a time.
        snackbarHostState.showSnackbar(value)
    }
}
