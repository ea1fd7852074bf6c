/*
 * Turns the phases of an online enhancement job into updates of the view model's progress, stage
 * and state flows. Upload maps to 0–0.3 of the bar, server processing holds at 0.5, and download
 * maps to 0.7–1.0. The processing branch writes a history record and stores its id in the view
 * model, and the completed and failed branches read that id to set the record's final status. On
 * completion the returned bitmap becomes the new base image, scaled separately for preview and
 * export, and the adjustment parameters, LUT and preset selections are reset.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap

import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class EnhancementPhaseCollector(
    private val viewModel: ImageAdjustViewModel,
    private val original: Bitmap
) : FlowCollector<PhotoAIService.ProcessingPhase> {

    override suspend fun emit(phase: PhotoAIService.ProcessingPhase) {
        when (phase) {
            is PhotoAIService.ProcessingPhase.Uploading -> {
                android.util.Log.d(
                    "ImageAdjustViewModel",
                    "📤 上传中: ${phase.progress.toInt()}%"
                )
                // Upload covers the first 30% of the overall progress
                viewModel._processingProgress.value = (phase.progress / 100.0f) * 0.3f
                viewModel._processingStage.value = "uploading"
                viewModel._state.value = ImageAdjustState.Processing
            }
            is PhotoAIService.ProcessingPhase.Processing -> {
                android.util.Log.i(
                    "ImageAdjustViewModel",
                    "⏳ 服务器处理中: taskCode=${phase.taskCode}"
                )
                // No progress is reported while the server works, so the bar stays at 0.5, between
                // upload's end at 0.3 and download's start at 0.7.
                viewModel._processingProgress.value = 0.5f
                viewModel._processingStage.value = "processing"
                viewModel._state.value = ImageAdjustState.Processing
                try {
                    // The image currently held by the view model is used as the thumbnail, and the
                    // bitmap this collector was built with is used only when that image is null.
                    val inputBitmap = viewModel._originalImage.value ?: original
                    // A failure to write history is only logged and does not stop the job. The
                    // stored id is what the completed and failed branches later update.
                    viewModel.currentHistoryId = viewModel.historyRepository.createRecord(
                        thumbnail = inputBitmap,
                        code = phase.taskCode,
                        type = PhotoAIType.ENHANCE,
                        scaleRadio = null,
                        originalWidth = inputBitmap.width,
                        originalHeight = inputBitmap.height
                    )
                } catch (e: Exception) {
                    android.util.Log.w("ImageAdjustViewModel", "写入历史失败: ${e.message}")
                }
            }
            is PhotoAIService.ProcessingPhase.Downloading -> {
                android.util.Log.d(
                    "ImageAdjustViewModel",
                    "📥 下载中: ${phase.progress.toInt()}%"
                )
                // Download covers the last 30% of the overall progress
                viewModel._processingProgress.value = (phase.progress / 100.0f) * 0.3f + 0.7f
                viewModel._processingStage.value = "downloading"
                viewModel._state.value = ImageAdjustState.Processing
            }
            is PhotoAIService.ProcessingPhase.Completed -> {
                android.util.Log.i("ImageAdjustViewModel", "✅ 在线处理完成")
                android.util.Log.i(
                    "ImageAdjustViewModel",
                    "   结果尺寸: ${phase.bitmap.width}x${phase.bitmap.height}"
                )
                viewModel._processingProgress.value = 1.0f
                viewModel._processingStage.value = ""

                val newOriginal = phase.bitmap
                val previewBitmap: Bitmap
                val exportBitmap: Bitmap

                // The preview's longer side is capped at 1024 with the aspect ratio kept. For
                // example, 4000x3000 gives a scale of 0.256 and a size of 1024x768. Smaller
                // results are used unscaled.
                if (newOriginal.width > 1024 || newOriginal.height > 1024) {
                    val previewScale = 1024f / maxOf(newOriginal.width, newOriginal.height)
                    val previewWidth = (newOriginal.width * previewScale).toInt()
                    val previewHeight = (newOriginal.height * previewScale).toInt()
                    previewBitmap = Bitmap.createScaledBitmap(
                        newOriginal, previewWidth, previewHeight, true
                    )
                } else {
                    previewBitmap = newOriginal
                }

                // The export copy's longer side is capped at 2048, so 4000x3000 becomes 2048x1536.
                // When the result fits both caps, the preview and export fields hold the same
                // bitmap object.
                if (newOriginal.width > 2048 || newOriginal.height > 2048) {
                    val exportScale = 2048f / maxOf(newOriginal.width, newOriginal.height)
                    val exportWidth = (newOriginal.width * exportScale).toInt()
                    val exportHeight = (newOriginal.height * exportScale).toInt()
                    exportBitmap = Bitmap.createScaledBitmap(
                        newOriginal, exportWidth, exportHeight, true
                    )
                } else {
                    exportBitmap = newOriginal
                }

                // The result replaces the base image. Because it already carries the earlier
                // edits, the parameters, LUT and preset are cleared so those edits are not applied
                // a second time. The model type is also switched to OFFLINE.
                viewModel._originalImage.value = previewBitmap
                viewModel._previewImage.value = previewBitmap
                viewModel._exportImage.value = exportBitmap
                viewModel.exportOriginalImage = exportBitmap
                viewModel._parameters.value = ImageAdjustParameters()
                viewModel._selectedLUT.value = null
                viewModel._showLUTIntensity.value = false
                viewModel._selectedPreset.value = null
                viewModel._showPresetIntensity.value = false
                viewModel._modelType.value = ModelType.OFFLINE

                android.util.Log.i(
                    "ImageAdjustViewModel",
                    "🔄 Magic完成，旧调整已烘焙，新基底: Preview=${previewBitmap.width}x${previewBitmap.height} Export=${exportBitmap.width}x${exportBitmap.height}"
                )
                // Success is published only after the new base images and the resets are in place.
                viewModel._state.value = ImageAdjustState.Success(previewBitmap)

                viewModel.currentHistoryId?.let { id ->
                    try {
                        // The model type is already OFFLINE, so a slider's pending render may
                        // cancel this job now; the server's result is recorded all the same.
                        withContext(NonCancellable) {
                            viewModel.historyRepository.updateStatus(
                                id, ProcessingStatus.SUCCESS, phase.resultUrl
                            )
                        }
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "ImageAdjustViewModel",
                            "更新历史失败: ${e.message}"
                        )
                    }
                }
            }
            is PhotoAIService.ProcessingPhase.Failed -> {
                android.util.Log.e(
                    "ImageAdjustViewModel",
                    "❌ 在线处理失败: ${phase.error}"
                )
                viewModel._processingStage.value = ""
                // Only the stage is cleared here, so the progress value stays wherever the failed
                // job left it.
                viewModel._state.value = ImageAdjustState.Error(phase.error)
                viewModel.currentHistoryId?.let { id ->
                    try {
                        viewModel.historyRepository.updateStatus(id, ProcessingStatus.FAILED)
                    } catch (e: Exception) {
                        android.util.Log.w(
                            "ImageAdjustViewModel",
                            "更新历史失败: ${e.message}"
                        )
                    }
                }
            }
            is PhotoAIService.ProcessingPhase.Cancelled -> {
                android.util.Log.i("ImageAdjustViewModel", "🛑 在线处理已取消")
                viewModel._processingStage.value = ""
                // Cancellation returns to Idle and leaves the history record and the progress
                // value untouched.
                viewModel._state.value = ImageAdjustState.Idle
            }
        }
    }
}
