/*
 * Asks the view model to save one image by its id. In the completion callback it picks a success
 * or failure message, then raises the shared toast flag.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.runtime.MutableState

import com.app.aiimglarger.data.model.BatchImageItem

/** Saves the image and reports the result as a toast. */
internal class ImageSaveAction(private val viewModel: BatchUpscaleViewModel, private val item: BatchImageItem, private val toastMessage: MutableState<String>, private val showToast: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        viewModel.saveImage(item.id) { success: Boolean ->
            toastMessage.value = if (success) "Saved to album" else "Failed to save"
            showToast.value = true
        }
    }
}
