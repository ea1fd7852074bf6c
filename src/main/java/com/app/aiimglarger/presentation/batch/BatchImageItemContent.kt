/*
 * Renders one row of the batch upscale list and routes its taps according to the item's status. It
 * takes the item from the given list by index, finds that item's position in the full imageItems
 * list, and shows live progress and stage text only when that position equals currentIndex. Taps
 * can open a result, start processing through onStart, cancel through the view model, or show a
 * toast by setting toastMessage and then showToast. Scale changes, saving and deleting go to
 * separate handler objects built from the view model and the item.
 */
package com.app.aiimglarger.presentation.batch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus

@Composable
fun LazyItemScope.BatchImageItemContent(
    items: List<BatchImageItem>,
    imageItems: State<List<BatchImageItem>>,
    isProcessing: State<Boolean>,
    currentIndex: State<Int>,
    currentProgress: State<Float>,
    currentStage: State<String>,
    viewModel: BatchUpscaleViewModel,
    toastMessage: MutableState<String>,
    showToast: MutableState<Boolean>,
    index: Int,
    onStart: () -> Unit,
    onShowResult: (BatchImageItem) -> Unit
) {
    // index must be within items, or this lookup throws.
    val item = items[index]
    // Position of the item in the full list, compared against the index currently being processed
    val realIndex = imageItems.value.indexOf(item)
    
    // If the item is missing from imageItems, realIndex is -1, so the row shows the stored
    // item.progress and an empty stage unless currentIndex is also -1.
    BatchImageCard(
        item = item,
        isProcessing = isProcessing.value,
        currentIndex = currentIndex.value,
        index = realIndex,
        progress = if (realIndex == currentIndex.value) currentProgress.value else item.progress,
        currentStage = if (realIndex == currentIndex.value) currentStage.value else "",
        onItemClick = {
            println("[BatchUpscale] Item clicked: id=${item.id}, status=${item.status}, outputUri=${item.outputUri}")
            if (item.status == BatchStatus.COMPLETED || item.status == BatchStatus.CANCELLED) {
                // Completed or cancelled items without an output show a toast instead of opening a
                // result.
                if (item.outputUri != null) {
                    onShowResult(item)
                } else {
                    // The message is written before the flag is raised, so the toast has its text
                    // when it appears.
                    toastMessage.value = "Upscale canceled"
                    showToast.value = true
                }
            }
        },
        onProcessClick = {
            when (item.status) {
                BatchStatus.PROCESSING -> {
                    println("[BatchUpscale] Cancel upscale for item: id=${item.id}")
                    // No item id is passed, so the cancel applies to whatever the view model is
                    // currently running.
                    viewModel.cancelProcessing()
                }
                BatchStatus.PENDING -> {
                    println("[BatchUpscale] Process clicked: id=${item.id}, upscalePercent=${item.scale}")
                    // Pending, cancelled and failed items share this guard: they start only when
                    // no run is active.
                    if (!isProcessing.value) {
                        onStart()
                    } else {
                        println("[BatchUpscale] Processing already in progress")
                        toastMessage.value = "Processing already in progress"
                        showToast.value = true
                    }
                }
                BatchStatus.CANCELLED -> {
                    println("[BatchUpscale] Re-upscale clicked: id=${item.id}, upscalePercent=${item.scale}")
                    if (!isProcessing.value) {
                        onStart()
                    } else {
                        toastMessage.value = "Processing already in progress"
                        showToast.value = true
                    }
                }
                BatchStatus.COMPLETED -> {
                    println("[BatchUpscale] Show processed clicked: id=${item.id}, outputUri=${item.outputUri}")
                    // Unlike the row tap, this path opens the result without checking outputUri.
                    onShowResult(item)
                }
                else -> {
                    // Any other status does nothing on this tap unless an error message is set.
                    if (item.errorMessage != null) {
                        println("[BatchUpscale] Retry clicked: id=${item.id}")
                        if (!isProcessing.value) {
                            onStart()
                        } else {
                            toastMessage.value = "Processing already in progress"
                            showToast.value = true
                        }
                    }
                }
            }
        },
        onUpscalePercentChange = ScaleChangeHandler(viewModel, item),
        onSave = ImageSaveAction(viewModel, item, toastMessage, showToast),
        onDelete = ImageDeleteAction(viewModel, item, isProcessing, toastMessage, showToast)
    )
}
