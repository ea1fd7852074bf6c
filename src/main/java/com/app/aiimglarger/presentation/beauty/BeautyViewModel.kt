/*
 * Holds the state of a face-beauty editing screen and turns slider settings into retouched
 * bitmaps, either on the device or through a remote retouch service. loadImage decodes the picked
 * image, derives a working copy of up to 1024 px and an export copy of up to 2048 px, and caches
 * the first detected face. Slider changes go through updateParameter, which debounces and then
 * dispatches to the offline or online path. The offline path renders both the preview and the
 * export copy locally. The online path uploads the export copy, tracks upload, server and download
 * progress in a history record, and then re-applies the sliders to the returned image. Both paths
 * share one processing job, so starting a run cancels the one before it.
 */
package com.app.aiimglarger.presentation.beauty

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.BeautyState
import com.app.aiimglarger.data.model.FaceData
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.domain.processor.BeautyProcessorNew
import com.app.aiimglarger.domain.service.FaceDetectionService
import com.app.aiimglarger.domain.service.MemoryMonitor
import com.app.aiimglarger.util.ImageUtilsHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * 美颜ViewModel
 * ✅ 用户编辑面部特征参数（磨皮/美白/大眼等）
 * ✅ 离线实时处理：客户端本地美颜
 * ✅ 在线点击确认后处理：服务器处理
 */
@HiltViewModel
class BeautyViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val beautyProcessor: BeautyProcessorNew, // ✅ 使用新版处理器
    private val faceDetectionService: FaceDetectionService,
    private val imageUtils: ImageUtilsHelper,
    private val photoAIService: PhotoAIService,
    private val historyRepository: HistoryRepository,
    private val memoryMonitor: MemoryMonitor,
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    private val adManager: AdManager
) : ViewModel() {
    companion object {
        private const val TAG = "BeautyViewModel"
        /**
         * Fixed user name sent with every online retouch request.
         */
        private const val username = "android_user"
    }

    // ✅ 实时预览用图
    private var livePreviewBitmap: Bitmap? = null
    private var livePreviewJob: Job? = null

    // ✅ 未美颜的导出原图
    private var beautyOriginalExportImage: Bitmap? = null

    /**
     * Single screen state: Idle, Loading, Processing with a 0..1 progress, Success with the
     * preview bitmap, or Error with a message shown to the user.
     */
    private val _state = MutableStateFlow<BeautyState>(BeautyState.Idle)
    val state: StateFlow<BeautyState> = _state.asStateFlow()

    /**
     * Replaced as a whole by updateParameter and resetParameters; every run reads the value
     * current at the moment it starts.
     */
    private val _parameters = MutableStateFlow(BeautyParameters())
    val parameters: StateFlow<BeautyParameters> = _parameters.asStateFlow()

    /**
     * Working image, at most 1024 px on its longest side after loading. After an online run it is
     * replaced by the server result, scaled to the same size, so later offline runs start from the
     * retouched picture.
     */
    private val _originalImage = MutableStateFlow<Bitmap?>(null)
    val originalImage: StateFlow<Bitmap?> = _originalImage.asStateFlow()

    /**
     * Set only in loadImage and never replaced by an online result, so the compare view keeps
     * showing the image as it was loaded.
     */
    private val _compareOriginalImage = MutableStateFlow<Bitmap?>(null)
    val compareOriginalImage: StateFlow<Bitmap?> = _compareOriginalImage.asStateFlow()

    /**
     * What the editor displays; it equals the working image until a run finishes.
     */
    private val _previewImage = MutableStateFlow<Bitmap?>(null)
    val previewImage: StateFlow<Bitmap?> = _previewImage.asStateFlow()

    /**
     * Bitmap that saveImage writes; it has export resolution whenever one could be produced.
     */
    private val _exportImage = MutableStateFlow<Bitmap?>(null)
    val exportImage: StateFlow<Bitmap?> = _exportImage.asStateFlow()

    private val _showCompare = MutableStateFlow(false)
    val showCompare: StateFlow<Boolean> = _showCompare.asStateFlow()

    /**
     * Chooses the path taken by applyBeautyEffects. A finished online run switches it back to
     * OFFLINE, so later slider moves are rendered locally.
     */
    private val _modelType = MutableStateFlow(ModelType.OFFLINE)
    val modelType: StateFlow<ModelType> = _modelType.asStateFlow()

    /**
     * Overall online progress: 0 to 0.3 while uploading, a fixed 0.5 while the server works, and
     * 0.7 to 1.0 while downloading.
     */
    private val _processingProgress = MutableStateFlow(0f)
    val processingProgress: StateFlow<Float> = _processingProgress.asStateFlow()

    // ✅ 处理阶段标识: uploading, processing, downloading, ""(空完成)
    private val _processingStage = MutableStateFlow("")
    val processingStage: StateFlow<String> = _processingStage.asStateFlow()

    private val beautyProcessingMutex = Mutex()
    /**
     * Only changed through setShowNoCreditsDialog; the UI reads it to decide whether the
     * no-credits dialog is visible.
     */
    private val _showNoCreditsDialog = MutableStateFlow(false)
    val showNoCreditsDialog: StateFlow<Boolean> = _showNoCreditsDialog.asStateFlow()


    /**
     * @deprecated 使用 applyBeautyEffects() 代替
     */
    @Deprecated("使用 applyBeautyEffects() 代替", ReplaceWith("applyBeautyEffects()"))
    private fun applyBeautyEffectsOld() {
        // With no image loaded, it returns and leaves the state unchanged.
        val original = _originalImage.value ?: return

        viewModelScope.launch {
            try {
                // Reports a fixed half-way progress, because the run is a single blocking call
                // with no partial updates.
                _state.value = BeautyState.Processing(progress = 0.5f)

                val faceData = cachedFaceData
                if (faceData == null) {
                    Log.w(TAG, "没有人脸数据，无法应用美颜效果")
                    _state.value = BeautyState.Error("需要先检测人脸")
                    return@launch
                }

                // ✅ 传递人脸数据
                Log.d(TAG, "应用美颜效果，参数: ${_parameters.value}")
                // Runs on the coroutine's current dispatcher, not on Dispatchers.Default as the
                // offline path does.
                val previewResult = beautyProcessor.applyBeautyEffects(original, _parameters.value, faceData)

                // ✅ 更新预览图
                _previewImage.value = previewResult
                _state.value = BeautyState.Success(previewResult)
            } catch (e: Exception) {
                Log.e(TAG, "应用美颜效果失败", e)
                _state.value = BeautyState.Error(e.message ?: "Failed to apply beauty effects")
            }
        }
    }

    /**
     * Shared by the offline and online paths. Each new run, each call to updateParameter and
     * leaveOnlineProcessing cancel it, so at most one run started through it is active.
     */
    private var processingJob: Job? = null

    /**
     * 应用美颜效果：离线模式或在线模式
     */
    fun applyBeautyEffects() {
        // Reads the mode when the call is made, so a debounced update that fires after an online
        // run has finished takes the offline path.
        when (_modelType.value) {
            ModelType.OFFLINE -> applyOfflineBeauty()
            ModelType.ONLINE -> applyOnlineBeauty()
        }
    }

    /**
     * 检查是否可以处理（已购买或有积分）
     */
    suspend fun canProcess(): Boolean {
        // 已购买用户无需检查积分
        if (purchaseManager.hasPurchase()) return true

        // 未购买用户检查积分余额
        val credits = creditsManager.getCredits()
        // Credits are only read here, never consumed; a balance of 0 or less returns false.
        // Purchasers pass without their balance being read.
        return credits > 0
    }

    /**
     * 扣除积分（供UI层调用）
     */
    suspend fun consumeCredit(): Boolean {
        // 已购买用户无需扣除
        if (purchaseManager.hasPurchase()) return true

        // 未购买用户扣除积分
        return creditsManager.consumeCredit()
    }

    /**
     * 获取广告可用状态
     */
    fun isAdAvailable(): StateFlow<Boolean> = adManager.isAdAvailable


    /**
     * 离线模式美颜处理
     */
    private fun applyOfflineBeauty() {
        // Does nothing until loadImage has published a working image.
        val original = _originalImage.value ?: return

        // ✅ 取消之前的处理任务
        processingJob?.cancel()

        processingJob = viewModelScope.launch {
            try {
                // ✅ 内存检查
                if (memoryMonitor.isMemoryWarning) {
                    Log.w(TAG, "⚠️ 内存警告，清理缓存后继续")
                    beautyProcessor.clearCache()
                }

                // ✅ 使用加载阶段缓存的人脸数据
                val faceData = cachedFaceData
                if (faceData == null) {
                    Log.w(TAG, "没有人脸数据，无法应用美颜效果")
                    _state.value = BeautyState.Error("需要先检测人脸")
                    return@launch
                }

                Log.d(TAG, "应用离线美颜效果，参数: ${_parameters.value}")
                _state.value = BeautyState.Processing(progress = 0f)

                // The heavy pixel work runs on the Default pool, and the parameters are read at
                // this point. Any later change restarts the run through updateParameter.
                val result = withContext(Dispatchers.Default) {
                    beautyProcessor.applyBeautyEffects(original, _parameters.value, faceData)
                }

                Log.d(TAG, "✅ 美颜处理完成: ${result.width}x${result.height}")

                // ✅ 更新预览图
                _previewImage.value = result

                // ✅ 处理导出图
                val exportImg = beautyOriginalExportImage
                // Identity check: when the source image is at most 1024 px, both scaled copies are
                // the same object. For example, with 800x600 the scale is 1024/800 = 1.28, which
                // is at least 1, so no scaling happens; the preview result is then reused instead
                // of rendering the same pixels twice.
                if (exportImg != null && exportImg !== original) {
                    withContext(Dispatchers.Default) {
                        // If rendering at export size throws anything, including OutOfMemoryError,
                        // the export falls back to the preview-size result so saving still works.
                        _exportImage.value = runCatching {
                            beautyProcessor.applyBeautyEffects(exportImg, _parameters.value, faceData)
                        }.getOrElse { result }
                    }
                } else {
                    _exportImage.value = result
                }

                _state.value = BeautyState.Success(result)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "内存不足", e)
                _state.value = BeautyState.Error(context.getString(R.string.error_oom_reload_image))
            } catch (e: Exception) {
                // A cancelled run, for example one replaced by a newer slider change, leaves the
                // state as the newer run sets it instead of showing an error.
                if (e is CancellationException) {
                    Log.d(TAG, "离线美颜处理已取消")
                } else {
                    Log.e(TAG, "应用美颜效果失败", e)
                    _state.value = BeautyState.Error(e.message ?: "Failed to apply beauty effects")
                }
            }
        }
    }

    /**
     * 在线模式美颜处理
     * ✅ 使用导出图（与原图一致）而不是预览图
     */
    private fun applyOnlineBeauty() {
        // Online processing sends the unretouched export image, up to 2048 px on the longest side,
        // when it is set; the sliders are applied to the result once it returns. It falls back to
        // the 1024 px working image only when no export image exists, so the server gets the
        // sharpest copy available.
        val original = beautyOriginalExportImage ?: _originalImage.value ?: return

        // Clearing the id before the new job starts keeps an earlier run's record from being
        // updated by this run's completion handlers.
        processingJob?.cancel()
        currentHistoryId = null
        processingJob = viewModelScope.launch {
            try {
                Log.i(TAG, "========================================")
                Log.i(TAG, "🌐 在线美颜处理")
                Log.i(TAG, "========================================")
                Log.i(TAG, "📸 使用导出图: ${original.width}x${original.height}")

                // ✅ 内存检查：检查导出图所需内存
                val memCheck = memoryMonitor.checkResolutionMemorySafety(original.width, original.height)
                if (!memCheck.isSafe) {
                    Log.w(TAG, "⚠️ 内存不足，需要 ${memCheck.estimatedMemoryMB}MB，可用 ${memCheck.availableMemoryMB}MB")
                    _state.value = BeautyState.Error(context.getString(R.string.error_oom_close_apps))
                    return@launch
                }

                _state.value = BeautyState.Processing(progress = 0f)

                // 调用在线服务
                val flow = photoAIService.processImage(original, PhotoAIService.TYPE_RETOUCH, username, null)
                flow.collect { phase ->
                    when (phase) {
                        is PhotoAIService.ProcessingPhase.Uploading -> {

                            Log.d(TAG, "📤 上传中: ${phase.progress.toInt()}%")
                            // Upload percent is mapped onto the first 30 percent; for example 50
                            // becomes 50/100*0.3 = 0.15.
                            _processingProgress.value = phase.progress / 100f * 0.3f  // 0-30%
                            _processingStage.value = "uploading"
                            _state.value = BeautyState.Processing(progress = phase.progress / 100f * 0.3f)
                        }

                        is PhotoAIService.ProcessingPhase.Processing -> {

                            Log.i(TAG, "⏳ 服务器处理中: taskCode=${phase.taskCode}")
                            // The server phase gives no percentage, so progress stays at 0.5 until
                            // downloading begins at 0.7.
                            _processingProgress.value = 0.5f
                            _processingStage.value = "processing"
                            _state.value = BeautyState.Processing(progress = 0.5f)
                            // 写入历史（状态=处理中）
                            try {
                                // The history record stores the working image and its size, not
                                // the export copy that was uploaded, with the server task code as
                                // its key.
                                val originalForHistory = _originalImage.value ?: original
                                currentHistoryId = historyRepository.createRecord(
                                    originalForHistory,
                                    phase.taskCode,
                                    PhotoAIType.RETOUCH,
                                    null,
                                    originalForHistory.width,
                                    originalForHistory.height
                                )
                            } catch (e: Exception) {
                                Log.w(TAG, "写入历史失败: ${e.message}")
                            }
                        }

                        is PhotoAIService.ProcessingPhase.Downloading -> {

                            Log.d(TAG, "📥 下载中: ${phase.progress.toInt()}%")
                            // Download percent fills the last 30 percent; for example 40 becomes
                            // 0.7 + 0.4*0.3 = 0.82.
                            _processingProgress.value = 0.7f + phase.progress / 100f * 0.3f  // 70-100%
                            _processingStage.value = "downloading"
                            _state.value = BeautyState.Processing(progress = 0.7f + phase.progress / 100f * 0.3f)
                        }

                        is PhotoAIService.ProcessingPhase.Completed -> {
                            Log.i(TAG, "✅ 在线处理完成")
                            Log.i(TAG, "   结果尺寸: ${phase.bitmap.width}x${phase.bitmap.height}")

                            _processingProgress.value = 1f
                            _processingStage.value = ""  // 完成，清空阶段标识

                            // ✅ 尺寸安全处理：服务器返回图可能与当前原图尺寸不一致，统一对齐到 original
                            val originalForCompare = _originalImage.value
                            // Server output may not match the working size. For example, a
                            // 2048x1536 result is scaled to a 1024x768 working image, so preview,
                            // compare view and slider rendering stay at one resolution.
                            val normalizedResult = if (
                                originalForCompare != null &&
                                (phase.bitmap.width != originalForCompare.width || phase.bitmap.height != originalForCompare.height)
                            ) {
                                Bitmap.createScaledBitmap(
                                    phase.bitmap,
                                    originalForCompare.width,
                                    originalForCompare.height,
                                    true
                                )
                            } else {
                                phase.bitmap
                            }

                            _originalImage.value = normalizedResult
                            // The unscaled server bitmap becomes the new export original, so a
                            // later reset or offline run uses the retouched full-size image.
                            beautyOriginalExportImage = phase.bitmap

                            _modelType.value = ModelType.OFFLINE


                            // ✅ 如果用户已有调整过的参数，在返回的图片基础上应用美颜效果
                            val faceData = cachedFaceData
                            val currentParams = _parameters.value
                            // Without a cached face, or with every slider at its default, the
                            // server result is shown as it is.
                            if (faceData != null && currentParams.hasAnyAdjustment()) {
                                val previewResult = withContext(Dispatchers.Default) {
                                    beautyProcessor.applyBeautyEffects(normalizedResult, currentParams, faceData)
                                }

                                _previewImage.value = previewResult


                                // Rendered a second time on the full-size server bitmap for
                                // saving. If that fails, the preview-size render is saved instead.
                                val beautifiedResult = withContext(Dispatchers.Default) {
                                    runCatching {
                                        beautyProcessor.applyBeautyEffects(phase.bitmap, currentParams, faceData)
                                    }.onFailure { e ->
                                        Log.w(TAG, "⚠️ Magic后导出图美颜失败，降级用预览图: ${e.message}")
                                    }.getOrElse { previewResult }
                                }
                                _exportImage.value = beautifiedResult

                                _state.value = BeautyState.Success(previewResult)
                            } else {
                                // 没有调整过参数，使用服务器处理结果
                                _previewImage.value = normalizedResult
                                _exportImage.value = phase.bitmap  // ✅ 存储原始分辨率(用于保存)
                                _state.value = BeautyState.Success(normalizedResult)
                            }

                            // ✅ 更新历史记录状态为成功
                            currentHistoryId?.let { id ->
                                try {
                                    historyRepository.updateStatus(
                                        id,
                                        ProcessingStatus.SUCCESS,
                                        phase.resultUrl
                                    )
                                } catch (e: Exception) {
                                    Log.w(TAG, "更新历史失败: ${e.message}")
                                }
                            }
                        }

                        is PhotoAIService.ProcessingPhase.Failed -> {
                            Log.e(TAG, "❌ 在线处理失败: ${phase.error}")
                            _processingStage.value = ""  // 失败，清空阶段标识
                            // The server's error text goes straight to the UI; progress is not
                            // reset here.
                            _state.value = BeautyState.Error(phase.error)
                            // ✅ 更新历史记录状态为失败
                            currentHistoryId?.let { id ->
                                try {
                                    historyRepository.updateStatus(id, ProcessingStatus.FAILED)
                                } catch (e: Exception) {
                                    Log.w(TAG, "更新历史失败: ${e.message}")
                                }
                            }
                        }

                        is PhotoAIService.ProcessingPhase.Cancelled -> {
                            Log.i(TAG, "🛑 在线处理已取消")
                            _processingStage.value = ""  // 取消，清空阶段标识
                            // ✅ 简单处理：直接回到空闲状态
                            _state.value = BeautyState.Idle
                            // ✅ 更新历史记录状态为已取消
                            currentHistoryId?.let { id ->
                                try {
                                    historyRepository.updateStatus(id, ProcessingStatus.CANCELLED)
                                } catch (e: Exception) {
                                    Log.w(TAG, "更新历史失败: ${e.message}")
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled. Every other
                // throwable, OutOfMemoryError included, becomes an Error state with the stage
                // cleared.
                if (e is CancellationException) throw e
                Log.e(TAG, "在线处理异常", e)
                _processingStage.value = ""
                _state.value = BeautyState.Error(e.message ?: "Online processing failed")
            }
        }
    }

    // ✅ 在线美颜：记录当前任务来源的历史ID（用于完成时更新状态）
    private var currentHistoryId: String? = null
    
    /**
     * ✅ 用户离开在线处理页面：取消本地的处理任务，并回到初始状态。
     * 历史记录状态不在这里更新。
     */
    fun leaveOnlineProcessing() {
        // 只在在线处理场景下处理（Processing 状态）
        if (_state.value !is BeautyState.Processing) return

        Log.i(TAG, "👋 用户离开在线美颜处理页面（服务器继续处理）")

        // Cleared before cancelling so that nothing in the ending job updates the record; its
        // stored status stays as last written.
        currentHistoryId = null
        processingJob?.cancel()
        processingJob = null

        // ✅ 立即回到空闲状态,不显示取消
        _processingStage.value = ""
        _state.value = BeautyState.Idle
    }

    /**
     * 加载图片 - 纯异步，不阻塞UI
     */
    fun loadImage(uri: Uri?) {
        // A null URI fails at once, without touching the current images or the face cache.
        if (uri == null) {
            Log.w(TAG, "URI为空，无法加载图片")
            _state.value = BeautyState.Error("未选择图片")
            return
        }

        viewModelScope.launch {
            try {
                _state.value = BeautyState.Loading

                withContext(Dispatchers.IO) {
                    // The processor cache is emptied before decoding, so the old image's data does
                    // not count against the new one.
                    beautyProcessor.clearCache()
                }

                // ✅ 在 IO 线程解码
                val original = withContext(Dispatchers.IO) {
                    // Decodes at full resolution. If the stream cannot be opened or the data
                    // cannot be decoded, the exception below turns it into an Error state.
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                        ?: throw IllegalStateException("Failed to decode image")
                }

                // ✅ 验证分辨率
                if (!memoryMonitor.isResolutionSafe(original.width, original.height)) {
                    withContext(Dispatchers.IO) {
                        // An oversized image is recycled right away, since no state holds a
                        // reference to it.
                        original.recycle()
                    }
                    _state.value = BeautyState.Error("图片尺寸过大：${original.width}x${original.height}\n最大支持单边 25000px")
                    return@launch
                }

                // ✅ 检查内存
                val previewMemoryCheck = memoryMonitor.checkResolutionMemorySafety(
                    1024,
                    1024
                )
                val exportMemoryCheck = memoryMonitor.checkResolutionMemorySafety(
                    2048,
                    2048
                )

                Log.d(TAG, "📸 原图: ${original.width}x${original.height}")
                Log.d(
                    TAG,
                    "💾 预览内存预估: ${previewMemoryCheck.estimatedMemoryMB}MB, 可用: ${previewMemoryCheck.availableMemoryMB}MB"
                )
                Log.d(
                    TAG,
                    "💾 导出内存预估: ${exportMemoryCheck.estimatedMemoryMB}MB, 可用: ${exportMemoryCheck.availableMemoryMB}MB"
                )

                // ✅ IO 线程生成预览图和导出图
                val previewPair = withContext(Dispatchers.IO) {
                    // 按最长边缩放，不放大
                    fun scaled(maxSide: Int): Bitmap {
                        // Scale factor for the longest side. For 4000x3000 and maxSide 1024 it is
                        // 0.256, which gives 1024x768; for 2048 it gives 2048x1536.
                        val scale = maxSide.toFloat() / maxOf(original.width, original.height)
                        // Smaller images are returned as they are, so one or both results can be
                        // the decoded bitmap itself. For 1500x1000, the preview becomes 1024x682
                        // and the export is the original.
                        return if (scale >= 1f) {
                            original
                        } else {
                            Bitmap.createScaledBitmap(
                                original,
                                (original.width * scale).toInt().coerceAtLeast(1),
                                (original.height * scale).toInt().coerceAtLeast(1),
                                true
                            )
                        }
                    }
                    scaled(1024) to scaled(2048)
                }
                val previewBitmap = previewPair.first
                val exportBitmap = previewPair.second

                // ✅ IO 线程生成实时预览用分辨率图片（缩小，用于快速显示）
                livePreviewBitmap = withContext(Dispatchers.IO) {
                    // Half-size copy of the working image; for example 1024x768 becomes 512x384,
                    // and each side is kept at 1 px or more.
                    Bitmap.createScaledBitmap(
                        previewBitmap,
                        (previewBitmap.width / 2).coerceAtLeast(1),
                        (previewBitmap.height / 2).coerceAtLeast(1),
                        true
                    )
                }

                // All images are published before face detection, so the picture shows while
                // detection is still running.
                _originalImage.value = previewBitmap
                _compareOriginalImage.value = previewBitmap
                _previewImage.value = previewBitmap
                _exportImage.value = exportBitmap
                beautyOriginalExportImage = exportBitmap

                // ✅ 检测人脸
                Log.d(TAG, "🔍 开始人脸检测...")
                // Detection runs on the preview bitmap; FaceData holds fractions of its size, so the
                // same face fits the export image and the server result.
                val faceDataList = faceDetectionService.detectFaces(previewBitmap)

                // Only the first detected face is kept; extra faces are ignored by every
                // processing path.
                if (faceDataList.isNotEmpty()) {
                    // ✅ 缓存第一个人脸数据（用于实时预览和最终处理）
                    cachedFaceData = faceDataList.first()
                    Log.d(TAG, "检测到 ${faceDataList.size} 个人脸，使用第一个人脸数据")
                    _state.value = BeautyState.Idle
                    // A cropped image comes back unretouched while the sliders stay; they are applied once.
                    if (_parameters.value.hasAnyAdjustment()) applyOfflineBeauty()
                } else {
                    Log.w(TAG, "没有检测到人脸")
                    // Dropping the old face makes later offline runs report an error instead of
                    // retouching with landmarks from the previous image.
                    cachedFaceData = null
                    _state.value = BeautyState.Error("未检测到人脸，美颜功能需要人脸数据")
                }

            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "❌ 加载图片OOM", e)
                // After an OOM it asks for a collection before showing the smaller-image message.
                System.gc()
                _state.value = BeautyState.Error(context.getString(R.string.error_oom_use_smaller_image))
            } catch (e: Exception) {
                Log.e(TAG, "加载图片失败", e)
                _state.value = BeautyState.Error(e.message ?: "Failed to load image")
            }
        }
    }

    // 缓存的人脸数据（用于实时预览和最终处理）
    private var cachedFaceData: FaceData? = null
    
    // ✅ 参数变化后实时应用美颜效果
    // ✅ 300ms 防抖：减少频繁更新导致的重复处理
    private var updateJob: Job? = null

    /**
     * 更新美颜参数，并在防抖后重新应用美颜效果
     */
    fun updateParameter(update: (BeautyParameters) -> BeautyParameters) {
        // The update lambda receives the current value, and the result is published at once, so
        // the sliders respond without waiting for the debounce.
        _parameters.value = update(_parameters.value)
        // Cancels whatever run is active, including an online request that is in progress, before
        // scheduling the next one.
        processingJob?.cancel()
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            // 300 ms debounce: if slider moves arrive 100 ms apart, each one cancels the last, and
            // only the final value starts a run.
            delay(300)
            applyBeautyEffects()
        }
    }

    /**
     * Cancels both jobs before recycling bitmaps, so no running job writes to a bitmap that has
     * just been recycled.
     */
    override fun onCleared() {
        super.onCleared()
        updateJob?.cancel()
        processingJob?.cancel()
        beautyProcessor.clearCache()

        // ✅ OOM 优化：安全回收所有Bitmap
        _originalImage.value?.takeIf { !it.isRecycled }?.recycle()
        _previewImage.value?.takeIf { !it.isRecycled && it != _originalImage.value }?.recycle()
        _exportImage.value?.takeIf {
            !it.isRecycled && it != _originalImage.value && it != _previewImage.value
        }?.recycle()

        // The flows are cleared so collectors still attached do not draw the recycled bitmaps.
        _originalImage.value = null
        _previewImage.value = null
        _exportImage.value = null
        cachedFaceData = null

        Log.d(TAG, "BeautyViewModel cleared")
    }

    /**
     * 重置为原图
     */
    fun resetParameters() {
        // Restores default sliders and shows the current working and export originals, which after
        // an online run are the server result rather than the loaded image.
        _parameters.value = BeautyParameters()
        _previewImage.value = _originalImage.value
        _exportImage.value = beautyOriginalExportImage
        _state.value = BeautyState.Idle
    }

    /**
     * 保存图片 - 保存导出图（高分辨率）
     * ✅ OUT OF MEMORY 优化：添加保存前内存检查和gc
     */
    suspend fun saveImage(): Uri? {
        // ✅ 使用导出图保存（高分辨率），如果没有则使用预览图
        val imageToSave = _exportImage.value ?: _previewImage.value ?: return null

        // ✅ 保存前内存检查
        if (memoryMonitor.isMemoryWarning) {
            Log.w(TAG, "⚠️ 内存警告，清理缓存")
            beautyProcessor.clearCache()
            System.gc()
        }

        return try {
            // Any failure while saving comes back as null, the same as having nothing to save.
            imageUtils.saveBitmapToGallery(imageToSave, "Beauty_")
        } catch (e: Exception) {
            Log.e(TAG, "保存图片失败", e)
            null
        }
    }


    /**
     * 切换对比显示
     */
    fun toggleCompare() {
        // Only flips the flag; the UI decides which images to compare.
        _showCompare.value = !_showCompare.value
    }

    /**
     * 设置模型类型（在线/离线）
     */
    fun setModelType(type: ModelType) {
        // Takes effect on the next applyBeautyEffects call; a run that is in progress keeps its
        // mode.
        _modelType.value = type
    }

    /**
     * 设置无积分对话框显示状态
     */
    fun setShowNoCreditsDialog(show: Boolean) {
        // Set by the UI to show or hide the no-credits dialog.
        _showNoCreditsDialog.value = show
    }

    /**
     * 激励广告入口（当前不执行任何操作）
     */
    fun showRewardedAd(activity: Activity) {
    }
}
