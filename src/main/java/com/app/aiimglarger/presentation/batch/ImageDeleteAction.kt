package com.app.aiimglarger.presentation.batch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.app.aiimglarger.data.model.BatchImageItem

/** Deletes the image unless a batch is running, in which case a toast is shown. */
internal class ImageDeleteAction(private val viewModel: BatchUpscaleViewModel, private val item: BatchImageItem, private val isProcessing: State<Boolean>, private val toastMessage: MutableState<String>, private val showToast: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Deleting is refused while a batch runs; the user gets a toast instead and the list is
        // left unchanged.
        if (!isProcessing.value) {
            viewModel.deleteImage(item.id)
        } else {
            toastMessage.value = "Processing images"
            showToast.value = true
        }
    }
}
