package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.AiImgLargerApplication
import com.app.aiimglarger.R
import com.app.aiimglarger.data.model.ProcessingResult
import com.app.aiimglarger.data.network.PhotoAIService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class EnlargeViewModel : ViewModel() {

    private val context = AiImgLargerApplication.instance
    // 历史记录 Repository
    private val historyRepository =
        com.app.aiimglarger.di.AppContainer.getInstance(context).historyRepository
    // 当前在线任务的历史记录 ID（用于更新任务状态）
    @Volatile
    private var currentHistoryId: String? = null

    // 在线模式结果真实尺寸
    private val _processedRealSize = MutableStateFlow<Pair<Int, Int>?>(null)

    // 处理后的图片
    private val _processedBitmap = MutableStateFlow<Bitmap?>(null)

    // 处理后的图片 URI
    private val _processedImageUri = MutableStateFlow<Uri?>(null)

    // 处理状态
    private val _isProcessing = MutableStateFlow(false)

    // 处理进度 (0.0 - 1.0)
    private val _processingProgress = MutableStateFlow(0f)

    // 当前处理阶段（在线模式使用：uploading/processing/downloading，离线为空）
    private val _processingStage = MutableStateFlow("")

    // UI 状态
    private val _uiState = MutableStateFlow<EnlargeUiState>(EnlargeUiState.Idle)

    /**
     * 离线处理结果收集器
     */
    private inner class OfflineResultCollector(
        private val startTime: Long,
        private val processedImage: Ref.ObjectRef<Bitmap>,
        private val image: Bitmap
    ) : FlowCollector<ProcessingResult> {
        override suspend fun emit(result: ProcessingResult) {
            when (result) {
                is ProcessingResult.Progress -> {
                    val progressPercent = (result.progress * 100).toInt()
                    val lastProgress = (_processingProgress.value * 100).toInt()
                    // 只在进度跨过一个 25% 区间或达到 99% 时才更新
                    val shouldUpdate = (progressPercent / 25) > (lastProgress / 25) || progressPercent >= 99
                    if (shouldUpdate) {
                        Log.d("EnlargeViewModel", "进度: $progressPercent% - ${result.currentStep}")
                        _processingProgress.value = result.progress
                    }
                }

                is ProcessingResult.Success -> {
                    Log.d("EnlargeViewModel", "=== 处理成功 ===")
                    Log.d("EnlargeViewModel", "输出图片: ${result.outputSize.width}x${result.outputSize.height}")
                    // 在 IO 线程生成预览图
                    val displayPreviewBitmap = withContext(Dispatchers.IO) { previewBitmap(result) }
                    _processedBitmap.value = displayPreviewBitmap
                    _processedImageUri.value = result.outputUri
                    // Processing is cleared before the Success state is set, so observers that see
                    // Success never also see the busy flag.
                    _isProcessing.value = false
                    val processingTime = System.currentTimeMillis() - startTime
                    // The original size reported is that of the bitmap actually processed, which
                    // may be the resized copy and not the input.
                    _uiState.value = EnlargeUiState.Success(
                        originalSize = "${processedImage.element.width}x${processedImage.element.height}",
                        newSize = "${result.outputSize.width}x${result.outputSize.height}",
                        processingTime = processingTime
                    )
                    // 显示自动调整提示
                    if (processedImage.element !== image) {
                        Log.i(
                            "EnlargeViewModel",
                            "ℹ️ 图片已自动调整: ${image.width}x${image.height} → ${processedImage.element.width}x${processedImage.element.height}"
                        )
                    }
                    // 清理处理过的图片（如果是新创建的）
                    if (processedImage.element !== image) {
                        withContext(Dispatchers.IO) {
                            processedImageCleanup(processedImage)
                        }
                    }
                }

                is ProcessingResult.Error -> {
                    Log.e("EnlargeViewModel", "处理失败: ${result.message}")
                    _isProcessing.value = false
                    // Offline failures always show the same message suggesting online mode. The
                    // underlying message goes to the log only.
                    _uiState.value = EnlargeUiState.Error(
                        context.getString(R.string.error_offline_failed_try_online)
                    )
                    // 清理处理过的图片
                    if (processedImage.element !== image) {
                        withContext(Dispatchers.IO) {
                            processedImageFallback(processedImage)
                        }
                    }
                }
            }
        }
    }

    /**
     * 在线处理阶段收集器
     */
    private inner class OnlinePhaseCollector(
        private val image: Bitmap,
        private val scaleRadio: Int?
    ) : FlowCollector<PhotoAIService.ProcessingPhase> {
        override suspend fun emit(phase: PhotoAIService.ProcessingPhase) {
            when (phase) {
                is PhotoAIService.ProcessingPhase.Uploading -> {
                    Log.d("EnlargeViewModel", "📤 上传中: ${phase.progress.toInt()}%")
                    // Upload fills the first 30% of the bar: 50% upload progress maps to 0.15. The
                    // Processing phase then jumps to 0.5 and Downloading covers 0.7 to 1.0, so the
                    // bar never moves backwards while phases arrive in order.
                    _processingProgress.value = phase.progress / 100f * 0.3f
                    _processingStage.value = "uploading"
                }

                is PhotoAIService.ProcessingPhase.Processing -> {
                    Log.i("EnlargeViewModel", "⏳ 服务器处理中: taskCode=${phase.taskCode}")
                    _processingProgress.value = 0.5f
                    _processingStage.value = "processing"
                    // 启动轮询
                    this@EnlargeViewModel.viewModelScope.launch {
                        pollOnlineTask(image, phase, scaleRadio)
                    }
                }

                is PhotoAIService.ProcessingPhase.Downloading -> {
                    Log.d("EnlargeViewModel", "📥 下载中: ${phase.progress.toInt()}%")
                    // Download fills the last 30% of the bar: 50% download progress maps to 0.85.
                    _processingProgress.value = 0.7f + phase.progress / 100f * 0.3f
                    _processingStage.value = "downloading"
                }

                is PhotoAIService.ProcessingPhase.Completed -> {
                    Log.i("EnlargeViewModel", "✅ 在线处理完成")
                    Log.i("EnlargeViewModel", "   实际尺寸: ${phase.actualWidth}x${phase.actualHeight}, 预览: ${phase.bitmap.width}x${phase.bitmap.height}")
                    Log.i("EnlargeViewModel", "   下载URL: ${phase.resultUrl}")
                    _processingProgress.value = 1.0f
                    _processingStage.value = ""
                    // 预览图用于显示
                    _processedBitmap.value = phase.bitmap
                    // 在线模式：从服务器返回数据获取真实尺寸
                    _processedRealSize.value = Pair(phase.actualWidth, phase.actualHeight)
                    // 将在线结果写入临时文件作为输出 URI
                    if (phase.imageData.isNotEmpty()) {
                        try {
                            val onlineFile = withContext(Dispatchers.IO) {
                                cacheOnlineResult(phase)
                            }
                            _processedImageUri.value = Uri.fromFile(onlineFile)
                            Log.i("EnlargeViewModel", "✅ 在线结果已缓存: ${phase.actualWidth}×${phase.actualHeight}")
                        } catch (e: Exception) {
                            Log.w("EnlargeViewModel", "在线结果写入临时文件失败: ${e.message}")
                            // A failed cache write clears the URI, so later steps find no local
                            // file for the result even though the preview is shown.
                            _processedImageUri.value = null
                        }
                    }
                    _isProcessing.value = false
                    // Online results report zero processing time because this collector keeps no
                    // start time.
                    _uiState.value = EnlargeUiState.Success(
                        originalSize = "${image.width}x${image.height}",
                        newSize = "${phase.actualWidth}x${phase.actualHeight}",
                        processingTime = 0
                    )
                    // History is updated only when an online task has recorded an ID. A failure to
                    // write is logged and the UI keeps its Success state.
                    currentHistoryId?.let { historyId ->
                        this@EnlargeViewModel.viewModelScope.launch {
                            try {
                                historyRepository.updateStatus(
                                    historyId,
                                    com.app.aiimglarger.data.model.ProcessingStatus.SUCCESS,
                                    phase.resultUrl
                                )
                            } catch (e: Exception) {
                                Log.w("EnlargeViewModel", "更新历史状态失败: ${e.message}")
                            }
                        }
                    }
                }

                is PhotoAIService.ProcessingPhase.Failed -> {
                    Log.e("EnlargeViewModel", "❌ 在线处理失败: ${phase.error}")
                    _isProcessing.value = false
                    _processingStage.value = ""
                    _uiState.value = EnlargeUiState.Error(phase.error)
                    currentHistoryId?.let { historyId ->
                        this@EnlargeViewModel.viewModelScope.launch {
                            markHistoryFailed(historyId)
                        }
                    }
                }

                is PhotoAIService.ProcessingPhase.Cancelled -> {
                    Log.i("EnlargeViewModel", "🛑 在线处理已取消")
                    _isProcessing.value = false
                    _processingStage.value = ""
                    // Cancelling returns the UI to Idle, not Error, and leaves any previous result
                    // values in place.
                    _uiState.value = EnlargeUiState.Idle
                    currentHistoryId?.let { historyId ->
                        this@EnlargeViewModel.viewModelScope.launch {
                            markHistoryCancelled(historyId)
                        }
                    }
                }
            }
        }
    }

    /**
     * 将NCNN输出保存到本地文件
     */
    private fun writeNcnnOutput(bitmap: Bitmap): Uri {
        // The timestamp keeps file names apart between runs. Two writes in the same millisecond
        // would share a file. The files are kept in the cache directory, which the system may
        // clear.
        val file = java.io.File(context.cacheDir, "ncnn_output_${System.currentTimeMillis()}.jpg")
        java.io.FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        return Uri.fromFile(file)
    }
}
