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
    // The saving flag is cleared before the result is checked, so it resets on both success and
    // failure.
    setIsSaving(isSaving, false)
    if (uri != null) {

        // A credit is consumed only when saveImage returned a uri; a failed save costs nothing.
        viewModel.consumeCredit()

        setSaveToastMessage(saveToastMessage, "Image saved to Photos")
        setShowSaveToast(showSaveToast, true)

    } else {
        setSaveToastMessage(saveToastMessage, "Failed to save image")
        setShowSaveToast(showSaveToast, true)
    }
}
