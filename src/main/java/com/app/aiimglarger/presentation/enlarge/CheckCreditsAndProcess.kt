/*
 * Starts enlargement through the view model, checking credits only for the ONLINE model and
 * otherwise showing the no-credits dialog.
 */
package com.app.aiimglarger.presentation.enlarge

import androidx.compose.runtime.State
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ModelType

/**
 * Vérifie les crédits et lance le traitement si autorisé.
 */
suspend fun checkCreditsAndProcess(viewModel: EnlargeViewModel, options: State<EnlargerOptions>) {
    // Non-ONLINE models skip the credit check entirely.
    if (options.value.modelType != ModelType.ONLINE) {
        viewModel.startProcessing()
        return
    }
    if (viewModel.canProcess()) {
        viewModel.startProcessing()
    } else {
        viewModel.setShowNoCreditsDialog(true)
    }
}
