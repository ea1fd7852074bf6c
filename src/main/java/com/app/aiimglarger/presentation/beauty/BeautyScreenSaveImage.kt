/*
 * Saves the Beauty image through the view model, then clears the saving flag and shows a toast
 * reporting success or failure.
 */
package com.app.aiimglarger.presentation.beauty

import androidx.compose.runtime.MutableState

/** Extracted from BeautyScreen. */
internal suspend fun saveBeautyImage(
    viewModel: BeautyViewModel,
    isSaving: MutableState<Boolean>,
    saveToastMessage: MutableState<String>,
    showSaveToast: MutableState<Boolean>,
) {
    val uri = viewModel.saveImage()
    isSaving.value = false
    // A credit is consumed only when saveImage returns a URI, so a failed save costs nothing.
    if (uri != null) {
        viewModel.consumeCredit()
        saveToastMessage.value = "Image saved to Photos"
        showSaveToast.value = true
    } else {
        saveToastMessage.value = "Failed to save image"
        showSaveToast.value = true
    }
}
