package com.app.aiimglarger.presentation.enlarge

/**
 * Vérifie les crédits et lance la sauvegarde si autorisé.
 */
suspend fun checkCreditsAndSave(viewModel: EnlargeViewModel) {
    // Saving is gated on credits for every model type, unlike processing.
    if (!viewModel.canProcess()) {
        viewModel.setShowNoCreditsDialog(true)
    } else {
        viewModel.saveImage()
    }
}
