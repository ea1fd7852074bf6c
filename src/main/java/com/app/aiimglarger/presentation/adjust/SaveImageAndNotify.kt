/*
 * Saves the image through the view model, ends the saving state and shows a success or failure
 * toast, treating a null URI as failure.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.runtime.MutableState

suspend fun saveImageAndNotify(
    viewModel: ImageAdjustViewModel,
    strSaved: String,
    strSaveFailed: String,
    isSaving: MutableState<Boolean>,
    saveToastMessage: MutableState<String>,
    showSaveToast: MutableState<Boolean>
) {
    val uri = viewModel.saveImage()
    isSaving.value = false

    // On a null URI, consumeCredit is skipped, so a failed save costs no credit.
    if (uri == null) {
        saveToastMessage.value = strSaveFailed
        showSaveToast.value = true
    } else {
        // A credit is only spent once the image has actually been saved
        viewModel.consumeCredit()
        saveToastMessage.value = strSaved
        showSaveToast.value = true
    }
}
