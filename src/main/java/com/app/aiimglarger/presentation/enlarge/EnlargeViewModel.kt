/*
 * Drives the image enlarge screen: it decodes a chosen Uri into a downsampled display bitmap plus
 * a cached full-size copy, runs enhancement online through PhotoAIService or on-device through
 * NCNNImageProcessor, and exposes progress, preview and result as StateFlows. startProcessing
 * picks the path from EnlargerOptions.modelType. Each path feeds a flow into an inner collector
 * that writes progress, the preview bitmap, the result Uri and the final EnlargeUiState. Results
 * are kept as cache files so saveImage can stream-copy them. _isProcessing gates starting,
 * discarding and resetting, and a separate polling coroutine follows online tasks in
 * HistoryRepository.
 */
package com.app.aiimglarger.presentation.enlarge

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.EnlargerOptions
import com.app.aiimglarger.data.model.ImageSize
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingResult
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.model.ScaleOption
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.services.NCNNImageProcessor
import com.app.aiimglarger.util.ImageSaveHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片增强界面 ViewModel
 *
 * 职责：
 * - 管理图片选择和预览状态
 * - 处理图片增强（在线/离线）
 * - 管理配置选项和状态
 */
@HiltViewModel
class EnlargeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val imageSaveHelper: ImageSaveHelper,
    private val historyRepository: HistoryRepository,
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    private val adManager: AdManager
) : ViewModel() {
    companion object {
        private const val TAG = "EnlargeViewModel"
    }

    // ==================== 在线API服务 ====================
    private val photoAIService = PhotoAIService()

    // 默认用户名
    private val username = "android_user"

    // ==================== 状态管理 ====================

    // UI 状态（单一数据源）
    private val _uiState = MutableStateFlow<EnlargeUiState>(EnlargeUiState.Idle)
    /**
     * The single state the screen renders. This class sets Idle, Error, Success, Saved and
     * ReadyToShare, and every branch that ends a run writes it together with _isProcessing.
     */
    val uiState: StateFlow<EnlargeUiState> = _uiState.asStateFlow()

    // 选中的原始图片
    private val _selectedImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds the display bitmap. loadImageFromUri decodes it with a sample size, so for large
     * images it is smaller than the file. Processing never reads it and uses _cachedOriginalImage
     * or the Uri instead.
     */
    val selectedImage: StateFlow<Bitmap?> = _selectedImage.asStateFlow()

    // 原始图片尺寸（width x height）- 独立于Bitmap，用于判断限制触发
    private val _originalImageSize = MutableStateFlow<Pair<Int, Int>?>(null)
    /**
     * Width and height come from the file header before any pixel decode. startProcessing compares
     * the full decode against them and only logs a mismatch; resetState clears them.
     */
    val originalImageSize: StateFlow<Pair<Int, Int>?> = _originalImageSize.asStateFlow()

    // 原图URI（用于懒加载，避免大图OOM）
    private val _imageUri = MutableStateFlow<Uri?>(null)
    /**
     * Kept so startProcessing can decode the full image again when _cachedOriginalImage is null,
     * for example after an OutOfMemoryError while caching it.
     */
    val imageUri: StateFlow<Uri?> = _imageUri.asStateFlow()

    // 缓存的原图（懒加载后缓存，避免重复加载）
    // 注意：原图和处理后共存会占用大量内存，OOM时重新加载
    private var _cachedOriginalImage: Bitmap? = null

    // 处理后的图片（用于预览）
    private val _processedBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds a preview of the result only. The offline path fills it by decoding the cache file,
     * the online path from the server's preview bitmap, so its size can differ from the real
     * output.
     */
    val processedBitmap: StateFlow<Bitmap?> = _processedBitmap.asStateFlow()
    
    // 处理结果URI（用于保存，避免加载大图导致OOM）
    private val _processedImageUri = MutableStateFlow<Uri?>(null)
    /**
     * Uri of the full-resolution result in the app cache, which saveImage prefers. It stays null
     * when an online run returns no image bytes or writing them to cache fails.
     */
    val processedImageUri: StateFlow<Uri?> = _processedImageUri.asStateFlow()

    // 处理结果的真实尺寸
    private val _processedRealSize = MutableStateFlow<Pair<Int, Int>?>(null)
    /**
     * Set only by the online Completed phase from the server's reported size. Loading a new image,
     * setSelectedImage and startProcessing clear it.
     */
    val processedRealSize: StateFlow<Pair<Int, Int>?> = _processedRealSize.asStateFlow()

    // 增强配置选项
    private val _enlargerOptions = MutableStateFlow(EnlargerOptions())
    /**
     * Read once at the start of each processing job, so changes made while a job runs apply only
     * to the next run.
     */
    val enlargerOptions: StateFlow<EnlargerOptions> = _enlargerOptions.asStateFlow()

    // 是否正在处理
    private val _isProcessing = MutableStateFlow(false)
    /**
     * Blocks a second startProcessing and also blocks discardResults and resetState. Success,
     * error, cancel and leave each set it back to false.
     */
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    // 是否正在加载图片（从URI选择后的解码过程）
    private val _isLoadingImage = MutableStateFlow(false)
    /**
     * True only while loadImageFromUri decodes; its finally block resets it whether the load
     * succeeded or failed.
     */
    val isLoadingImage: StateFlow<Boolean> = _isLoadingImage.asStateFlow()

    // 处理进度 (0.0 - 1.0)
    private val _processingProgress = MutableStateFlow(0f)
    /**
     * Written from three places with different rules: the NCNN tile callback (time or 10%
     * throttle), OfflineResultCollector (25% throttle) and OnlinePhaseCollector (fixed stage
     * ranges).
     */
    val processingProgress: StateFlow<Float> = _processingProgress.asStateFlow()

    // 处理阶段描述
    private val _processingStage = MutableStateFlow("")
    /**
     * Only the online collector sets it, to "uploading", "processing" or "downloading", and back
     * to empty when the run ends.
     */
    val processingStage: StateFlow<String> = _processingStage.asStateFlow()

    // 进度更新优化：控制更新频率和阈值
    private var lastProgressUpdateTime = 0L
    /**
     * lastProgressUpdateTime carries over between runs. A 50 ms interval allows about 20
     * time-based updates per second from the tile callback, plus an extra update whenever a new
     * 10% step is reached.
     */
    private val progressUpdateInterval = 50L // 最小更新间隔50ms

    // 放大倍数选择
    private val _scaleOption = MutableStateFlow(ScaleOption.SCALE_2X)
    /**
     * Held apart from EnlargerOptions.scaleMultiple; both processing paths take the scale from the
     * options, not from this flow.
     */
    val scaleOption: StateFlow<ScaleOption> = _scaleOption.asStateFlow()

    // 在线AI类型选择
    private val _aiType = MutableStateFlow(PhotoAIType.ENLARGER)
    /**
     * processOnline maps this to the API type number; the offline path does not read it.
     */
    val aiType: StateFlow<PhotoAIType> = _aiType.asStateFlow()

    // 历史记录ID和任务管理
    private var currentHistoryId: String? = null
    /**
     * processingJob lets cancelProcessing, leaveOnlineProcessing and onCleared stop the run, and
     * the job clears it in its own finally. currentHistoryId is filled by pollOnlineTask once the
     * server has issued a task code.
     */
    private var processingJob: Job? = null
    
    // 当前活跃的NCNN处理器（用于取消）
    private var activeNcnnProcessor: NCNNImageProcessor? = null

    // 是否正在保存
    private val _isSaving = MutableStateFlow(false)
    /**
     * True while saveImage's coroutine runs; a saveImage call that finds it true returns without
     * saving.
     */
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()
    
    // 是否显示无次数提示（统一管理，避免在各界面重复实现）
    private val _showNoCreditsDialog = MutableStateFlow(false)
    /**
     * Toggled only through setShowNoCreditsDialog, so every screen reads one shared flag for the
     * no-credits dialog.
     */
    val showNoCreditsDialog: StateFlow<Boolean> = _showNoCreditsDialog.asStateFlow()
    
    // 用户是否购买了无限使用权（使用 stateIn 优化，避免每次都重新订阅）
    val hasPurchase: StateFlow<Boolean> = purchaseManager.hasPurchase
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = false
        )
    
    // 一次性 UI 事件（SharedFlow，不持有状态）
    private val _uiEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * No replay: events emitted while nothing collects are dropped. The one-slot buffer lets an
     * emit continue while a collector is still handling the previous event.
     */
    val uiEvent: SharedFlow<String> = _uiEvent.asSharedFlow()

    // 图片是否被缩放处理（因20000px限制导致输入图片被缩小）
    private val _wasImageResized = MutableStateFlow(false)
    /**
     * processOffline sets it on every offline run: true only when the input was shrunk to keep the
     * output within 20000 px. The online path leaves it unchanged.
     */
    val wasImageResized: StateFlow<Boolean> = _wasImageResized.asStateFlow()
    
    // 实际处理的图片尺寸（缩放后的尺寸，如果有的话）
    private val _actualProcessingSize = MutableStateFlow<ActualSize?>(null)
    /**
     * Size of the bitmap actually fed to NCNN; it equals the original size when no shrink was
     * needed.
     */
    val actualProcessingSize: StateFlow<ActualSize?> = _actualProcessingSize.asStateFlow()
    
    data class ActualSize(
        val width: Int,
        val height: Int
    )

    // ==================== 图片选择 ====================

    /**
     * 图片选择回调（从 URI）
     */
    fun onImageSelected(uri: Uri) {
        // Same as calling loadImageFromUri directly; it serves as the screen's selection callback.
        loadImageFromUri(uri)
    }

    /**
     * 从 URI 加载图片（支持大图自动压缩，避免OOM）
     */
    fun loadImageFromUri(uri: Uri) {
        // Runs on the main dispatcher and switches to IO for each decode, so the state writes
        // below happen on the main thread.
        viewModelScope.launch {
            _isLoadingImage.value = true
            try {
                Log.i(TAG, "⏳ 开始加载图片...")
                
                // 先读取图片尺寸（不加载到内存）
                val (originalWidth, originalHeight) = withContext(Dispatchers.IO) {
                    // With inJustDecodeBounds the decoder fills only outWidth and outHeight and
                    // returns no bitmap, so even a huge file costs no pixel memory here.
                    val boundsOptions = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                    }
                    context.contentResolver.openInputStream(uri).use { stream ->
                        BitmapFactory.decodeStream(stream, null, boundsOptions)
                    }
                    boundsOptions.outWidth to boundsOptions.outHeight
                }
                
                // 计算UI显示用的压缩sampleSize（防止大图UI显示OOM）
                val maxDimension = maxOf(originalWidth, originalHeight)
                // Example: a 6000x4000 image gives maxDimension 6000, and 6000/2048 = 2.93
                // truncates to 2, so the display decode is about 3000x2000. Anything up to 2048 px
                // on its long side is decoded at full size.
                val sampleSize = if (maxDimension > 2048) {
                    (maxDimension.toFloat() / 2048).toInt().coerceAtLeast(1)
                } else {
                    1
                }

                Log.i(TAG, "📸 加载图片: ${originalWidth}x${originalHeight}")

                // 保存原始尺寸用于限制判断
                _originalImageSize.value = originalWidth to originalHeight

                if (sampleSize > 1) {
                    Log.i(TAG, "⚠️ UI显示压缩: sampleSize=$sampleSize (避免Canvas绘制失败)")
                }

                // 加载显示用的Bitmap
                val displayBitmap = withContext(Dispatchers.IO) {
                    val decodeOptions = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                    }
                    // The !! turns a failed decode (null) into an exception, which the outer catch
                    // reports as an Error state.
                    context.contentResolver.openInputStream(uri).use { stream ->
                        BitmapFactory.decodeStream(stream, null, decodeOptions)
                    }!!
                }

                // Without sampling the display bitmap is the full image, so one object serves both
                // roles. resetState relies on this and does not recycle the cache when it is the
                // same object as _selectedImage.
                if (sampleSize <= 1) {
                    // 未压缩，displayBitmap就是原图
                    _cachedOriginalImage = displayBitmap
                } else {
                    // 压缩了，需要单独加载原图
                    // 允许OOM：失败时缓存null，后续从URI重新加载
                    _cachedOriginalImage = try {
                        // This is a second, full-resolution decode. Only OutOfMemoryError is
                        // caught here; any other failure reaches the outer catch and aborts the
                        // whole load.
                        withContext(Dispatchers.IO) {
                            context.contentResolver.openInputStream(uri).use { stream ->
                                BitmapFactory.decodeStream(stream)
                            }
                        }
                    } catch (e: OutOfMemoryError) {
                        Log.w(TAG, "⚠️ 原图缓存 OOM，将在处理时重新加载")
                        // A null cache is the signal startProcessing uses to decode from _imageUri
                        // on demand.
                        null
                    }
                    Log.i(TAG, "💾 原图已缓存: ${_cachedOriginalImage?.width}x${_cachedOriginalImage?.height}")
                }

                Log.i(TAG, "✅ 显示图片: ${displayBitmap.width}x${displayBitmap.height}")
                Log.i(TAG, "📌 保存URI用于处理时加载原图")

                // The display bitmap and the Uri are published only after decoding has finished.
                _selectedImage.value = displayBitmap
                // 保存URI用于处理时懒加载原图（避免大图OOM）
                _imageUri.value = uri
                
                // Clearing the old preview and real size returns the screen to the picking state.
                // _processedImageUri is not touched here; startProcessing clears it.
                _processedBitmap.value = null
                _processedRealSize.value = null
                _uiState.value = EnlargeUiState.Idle

                Log.i(TAG, "✅ 图片加载完成")
            } catch (e: Exception) {
                Log.e(TAG, "❌ 图片加载失败: ${e.message}")
                // Any Exception during the load, such as a stream that cannot be opened or a null
                // decode, ends in an Error state with its message.
                _uiState.value = EnlargeUiState.Error("Failed to load image: ${e.message}")
            } finally {
                _isLoadingImage.value = false
            }
        }
    }


    // ==================== 配置更新 ====================

    /**
     * 更新增强配置
     */
    fun updateOptions(options: EnlargerOptions) {
        _enlargerOptions.value = options
    }
    
    /**
     * 设置放大倍数
     */
    fun setScaleOption(scale: ScaleOption) {
        _scaleOption.value = scale
    }
    
    /**
     * 设置在线AI类型
     */
    fun setAiType(type: PhotoAIType) {
        _aiType.value = type
    }

    // ==================== 图片处理 ====================

    /**
     * 开始处理图片
     * 支持在线API和离线NCNN两种模式
     * 使用 viewModelScope 在后台线程执行，避免阻塞 UI
     */
    fun startProcessing() {
        // Without a loaded Uri there is nothing to process, so the call does nothing.
        val imageUri = _imageUri.value ?: return
        
        // 防止重复点击：如果已经在处理中，直接返回
        if (_isProcessing.value) {
            Log.w(TAG, "⚠️ 正在处理中，忽略重复请求")
            return
        }
        
        Log.i(TAG, "========================================")
        Log.i(TAG, "🚀 开始处理流程")
        Log.i(TAG, "========================================")
        
        // 立即设置处理状态
        _isProcessing.value = true
        // These fields are set synchronously before launching. A second tap in the same frame
        // therefore already sees _isProcessing true, and the UI drops the old result at once.
        _processingProgress.value = 0f
        _processedImageUri.value = null
        _processedBitmap.value = null
        _processedRealSize.value = null
        
        // 使用 viewModelScope，退出页面后任务继续执行
        processingJob = viewModelScope.launch(Dispatchers.Default) {
            // Runs on Dispatchers.Default and switches to IO for decoding. The job belongs to
            // viewModelScope, so it outlives the screen but not the ViewModel.
            try {
                val options = _enlargerOptions.value

                // 加载原始图片
                val originalBitmap = _cachedOriginalImage ?: run {
                    // On a cache miss the full image is decoded again from the Uri, on IO, each
                    // time processing starts.
                    Log.i(TAG, "📸 缓存未命中，从URI重新加载完整原图...")
                    withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(imageUri).use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    }
                }
                
                // 验证尺寸
                val expectedSize = _originalImageSize.value
                // This check only logs; a size mismatch does not stop processing.
                if (expectedSize != null && (originalBitmap.width != expectedSize.first || originalBitmap.height != expectedSize.second)) {
                    Log.e(TAG, "❌ 警告：加载的图片尺寸不匹配！")
                    Log.e(TAG, "   期望: ${expectedSize.first}x${expectedSize.second}")
                    Log.e(TAG, "   实际: ${originalBitmap.width}x${originalBitmap.height}")
                } else {
                    Log.i(TAG, "✅ 确认使用完整原图: ${originalBitmap.width}x${originalBitmap.height}")
                    Log.i(TAG, "   内存占用: ${originalBitmap.byteCount / 1024 / 1024}MB")
                }
                
                // Both branches suspend until their flow completes, so the finally below runs only
                // after the run has ended or failed.
                when (options.modelType) {
                    ModelType.ONLINE -> processOnline(originalBitmap, options)
                    ModelType.OFFLINE -> processOffline(originalBitmap, options)
                }
            } catch (e: Exception) {
                // Reached for exceptions thrown outside the two process functions' own handlers,
                // such as a failed decode of the original.
                _isProcessing.value = false
                _uiState.value = EnlargeUiState.Error(
                    e.message ?: context.getString(R.string.error_processing_failed)
                )
            } finally {
                // Clearing the reference stops cancelProcessing from cancelling a job that has
                // already finished.
                processingJob = null
            }
        }
    }
    
    /**
     * 在线 API 处理
     */
    private suspend fun processOnline(originalBitmap: Bitmap, options: EnlargerOptions) {
        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "🌐 在线API处理")
            Log.i(TAG, "========================================")
            
            // 直接使用原始图片，不进行任何缩放处理
            val processedInput = originalBitmap
            
            Log.i(TAG, "📸 使用原图: ${processedInput.width}x${processedInput.height}")
            Log.i(TAG, "   内存: ${processedInput.byteCount / 1024 / 1024}MB")
            Log.i(TAG, "   倍数: ${options.scaleMultiple.displayName}")
            
            // 根据 aiType 映射到 API type
            val apiType = when (_aiType.value) {
                // ENLARGER, ENHANCE and RETOUCH map to API types 0, 1 and 3; any other PhotoAIType
                // falls back to 0.
                PhotoAIType.ENLARGER -> 0
                PhotoAIType.ENHANCE -> 1
                PhotoAIType.RETOUCH -> 3
                else -> 0
            }
            
            // 仅 type=0 时携带放大倍数
            val apiScale = if (apiType == 0) {
                // The scale is sent only for type 0, so ENHANCE and RETOUCH requests carry null.
                options.scaleMultiple.multiplier
            } else {
                null
            }
            
            // collect returns only when the service's flow completes. The credit is spent only if
            // OnlinePhaseCollector has set Success by then, so Failed and Cancelled runs cost
            // nothing.
            Log.i(TAG, "📤 开始在线处理: type=$apiType, scale=$apiScale")
            
            // 调用公共的在线处理方法
            photoAIService.processImage(
                bitmap = processedInput,
                type = apiType,
                username = username,
                scaleRadio = apiScale
            ).collect(OnlinePhaseCollector(processedInput, apiScale))
            // A finished online run spends one credit (Pro users spend none).
            if (_uiState.value is EnlargeUiState.Success) consumeCredit()
        } catch (e: Throwable) {
            // 如果是 CancellationException，重新抛出以正确标记任务状态
            if (e is CancellationException) {
                // Cancellation must propagate so the job ends as cancelled instead of being shown
                // as an Error state.
                throw e
            }
            // Any other Throwable, including OutOfMemoryError, ends the run in Error with the
            // exception's message.
            Log.e(TAG, "在线处理异常", e)
            _isProcessing.value = false
            _uiState.value = EnlargeUiState.Error(e.message ?: "Online processing failed")
        }
    }
    
    /**
     * 离线 NCNN 处理（Vulkan GPU加速）
     */
    private suspend fun processOffline(originalBitmap: Bitmap, options: EnlargerOptions) {
        // 使用局部变量引用，异常时统一回收
        var autoScaledBitmap: Bitmap? = null
        // 注意：originalBitmap 可能来自 _cachedOriginalImage 缓存，不在此处回收
        
        try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "💻 NCNN离线处理")
            Log.i(TAG, "========================================")
            
            // Only logs heap use in MB; nothing below depends on these values.
            val runtime = Runtime.getRuntime()
            val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
            Log.d(TAG, "💾 当前内存: ${usedMemory}MB / ${runtime.maxMemory() / (1024 * 1024)}MB")
            
            // 1. 检查原图尺寸
            Log.i(TAG, "📥 输入原图: ${originalBitmap.width}x${originalBitmap.height}, ${originalBitmap.byteCount / 1024 / 1024}MB")
            Log.i(TAG, "⚙️ 模型: ${options.modelType}, 倍数: ${options.scaleMultiple.displayName}")
            
            // 2. 检查是否需要自动缩放（基于输出尺寸限制）
            Log.i(TAG, "🔍 检查是否需要自动缩放...")
            
            // 在 Default 调度器上执行缩放操作
            val scaledBitmap = withContext(Dispatchers.Default) {
                // Example: if calculateResultResolution gives 24000x16000 for a 3000x2000 input,
                // maxOutputSide is 24000 and ratio = 20000/24000 ≈ 0.833. The input becomes
                // 2500x1666, which keeps the output near 20000 px on its long side.
                val expectedOutput = options.calculateResultResolution(originalBitmap.width, originalBitmap.height)
                val maxOutputSide = maxOf(expectedOutput.width, expectedOutput.height)
                if (maxOutputSide > 20000) {
                    // 输出超过20000px时，按比例缩小输入
                    val ratio = 20000f / maxOutputSide
                    // filter = true smooths the shrink, and coerceAtLeast(1) keeps a very thin
                    // image from reaching zero width or height.
                    Bitmap.createScaledBitmap(
                        originalBitmap,
                        (originalBitmap.width * ratio).toInt().coerceAtLeast(1),
                        (originalBitmap.height * ratio).toInt().coerceAtLeast(1),
                        true
                    )
                } else {
                    originalBitmap
                }
            }
            // Tracked separately so the catch blocks can recycle a shrunk copy without touching
            // originalBitmap, which may be the shared cache.
            autoScaledBitmap = scaledBitmap  // 记录缩放后的 Bitmap 用于异常时回收
            val actualInputBitmap = scaledBitmap
            
            // 记录是否真的被缩放了
            if (scaledBitmap != originalBitmap) {
                // The shrink is reported to the UI: wasImageResized and actualProcessingSize tell
                // the screen that the output is based on a smaller input than the picked image.
                Log.i(TAG, "📐 输入图片已自动缩小: ${originalBitmap.width}x${originalBitmap.height} → ${scaledBitmap.width}x${scaledBitmap.height}")
                Log.i(TAG, "   原因：输出将超过20000px限制")
                _wasImageResized.value = true
                _actualProcessingSize.value = ActualSize(scaledBitmap.width, scaledBitmap.height)
            } else {
                Log.i(TAG, "✅ 使用完整原图处理（输出在限制内）")
                _wasImageResized.value = false
                // 使用原始图片尺寸
                _actualProcessingSize.value = ActualSize(originalBitmap.width, originalBitmap.height)
            }
            
            // startTime is taken after the shrink, so the time shown on success covers NCNN work,
            // saving and preview decoding, but not the resize step.
            val startTime = System.currentTimeMillis()
            
            // 3. 计算预期结果尺寸（使用缩放后的尺寸）
            val resultSize = options.calculateResultResolution(
                actualInputBitmap.width, 
                actualInputBitmap.height
            )
            
            Log.d(TAG, "预期输出: ${resultSize.width}x${resultSize.height}")
            
            // 4. 使用 NCNN 引擎
            Log.d(TAG, "🔥 使用 NCNN 处理器 (Vulkan GPU)")
            // The collector gets the shrunk input as processedImage and the original as image, so
            // it can tell whether a temporary bitmap needs freeing.
            processWithNCNN(actualInputBitmap, options).collect(
                OfflineResultCollector(startTime, actualInputBitmap, originalBitmap)
            )
        } catch (e: CancellationException) {
            // Cancellation resets the screen to Idle instead of Error, and the exception is
            // rethrown so the job finishes as cancelled.
            Log.i(TAG, "🛑 处理已取消")
            _isProcessing.value = false
            _uiState.value = EnlargeUiState.Idle
            // 取消时回收临时 Bitmap
            if (autoScaledBitmap != null && autoScaledBitmap != originalBitmap && !autoScaledBitmap.isRecycled) {
                autoScaledBitmap.recycle()
            }
            throw e
        } catch (e: Throwable) {
            // Any other failure shows the message suggesting online mode. A shrunk copy, if any,
            // is freed here unless the collector already recycled it, which the isRecycled check
            // covers.
            Log.e(TAG, "离线处理异常", e)
            _isProcessing.value = false
            _uiState.value = EnlargeUiState.Error(context.getString(R.string.error_offline_failed_try_online))
            // 异常时回收临时 Bitmap（如果它们与原图不同）
            if (autoScaledBitmap != null && autoScaledBitmap != originalBitmap && !autoScaledBitmap.isRecycled) {
                autoScaledBitmap.recycle()
            }
        }
    }
    
    /**
     * NCNN 图像处理主流程（Vulkan GPU加速）
     * 8x：使用4x AI升级 + Lanczos 2x插值实现8倍放大
     * 进度：至少间隔50ms或跨越10%时更新
     */
    private fun processWithNCNN(
        originalBitmap: Bitmap,
        options: EnlargerOptions
    ): Flow<ProcessingResult> = flow {
        // Declared outside try so finally can release a processor even when initialize or
        // enlargeImage throws.
        var ncnnProcessor: NCNNImageProcessor? = null
        try {
            // 1. 初始化 NCNN 处理器
            ncnnProcessor = NCNNImageProcessor(context)
            // Published so cancelProcessing and onCleared can call cancel on it from another
            // thread while enlargeImage runs.
            activeNcnnProcessor = ncnnProcessor
            
            // 8x时使用4x AI模型，其他使用原倍数
            val is8x = options.scaleMultiple == ScaleOption.SCALE_8X
            // Example: SCALE_8X runs the AI at 4x and then doubles, 4 × 2 = 8. Every other option
            // runs the AI at its own multiplier.
            val actualAIScale = if (is8x) 4 else options.scaleMultiple.multiplier
            
            emit(ProcessingResult.Progress(0.1f, "初始化NCNN引擎..."))
            
            // A false result ends the flow with an Error emission instead of an exception, so
            // finally still releases the processor.
            if (!ncnnProcessor.initialize(actualAIScale, useVulkan = true)) {
                emit(ProcessingResult.Error(context.getString(R.string.error_init_failed)))
                return@flow
            }
            
            // 2. 执行 AI 放大（使用动态分块大小）
            val logMessage = if (is8x) {
                "🔥 8x模式: NCNN 4x AI + Lanczos 2x插值"
            } else {
                "🔥 ${options.scaleMultiple.displayName}模式: NCNN ${actualAIScale}x AI"
            }
            Log.i(TAG, logMessage)
            
            // AI处理阶段占10%-80%或10%-90%
            val aiProcessingEnd = if (is8x) 0.8f else 0.9f
            // Tile size depends on total device RAM: 256 px below 4 GiB, 512 px otherwise.
            val tileSize = getOptimalTileSize()
            val enlargedBitmap = ncnnProcessor.enlargeImage(
                inputBitmap = originalBitmap, 
                scale = actualAIScale,
                tileSize = tileSize
            ) { current, total ->
                val progress = 0.1f + (current.toFloat() / total) * (aiProcessingEnd - 0.1f)
                
                // 更新进度（每10%或每50ms更新一次）
                val now = System.currentTimeMillis()
                // Example for 8x: tile 5 of 10 gives 0.1 + 0.5 × 0.7 = 0.45. A stored 0.38 moving
                // to 0.41 crosses from the 30s into the 40s, so it is written even inside the 50
                // ms window.
                val currentPercent = (_processingProgress.value * 100).toInt()
                val newPercent = (progress * 100).toInt()
                // The callback writes _processingProgress directly instead of emitting, so tile
                // updates bypass OfflineResultCollector's 25% throttle.
                if (now - lastProgressUpdateTime >= progressUpdateInterval ||
                    newPercent / 10 > currentPercent / 10) {
                    _processingProgress.value = progress
                    lastProgressUpdateTime = now
                }
            }.getOrNull()
            
            // getOrNull turns a failed Result from enlargeImage into null, which is reported as a
            // generic processing error.
            if (enlargedBitmap == null) {
                emit(ProcessingResult.Error(context.getString(R.string.error_processing_failed)))
                return@flow
            }
            
            var finalBitmap: Bitmap = enlargedBitmap
            
            // 3. 【8x专属】Lanczos 2倍插值
            if (is8x) {
                emit(ProcessingResult.Progress(0.8f, "Lanczos 2x放大中..."))
                
                Log.i(TAG, "🔍 开始Lanczos 2x: ${finalBitmap.width}x${finalBitmap.height}")
                // createScaledBitmap with filter = true doubles each side of the 4x result. An
                // OutOfMemoryError yields null, and the 4x result is kept instead of failing the
                // run.
                val afterLanczos = withContext(Dispatchers.Default) {
                    try {
                        Bitmap.createScaledBitmap(finalBitmap, finalBitmap.width * 2, finalBitmap.height * 2, true)
                    } catch (e: OutOfMemoryError) {
                        null
                    }
                }
                
                if (afterLanczos != null) {
                    // 回收旧的finalBitmap（如果不是原图）
                    if (finalBitmap != originalBitmap) {
                        // The 4x bitmap is freed once the doubled copy exists, since only the
                        // doubled one is saved; originalBitmap is never recycled here.
                        finalBitmap.recycle()
                    }
                    finalBitmap = afterLanczos
                    Log.i(TAG, "✅ Lanczos 2x完成: ${finalBitmap.width}x${finalBitmap.height}")
                } else {
                    Log.w(TAG, "⚠️ Lanczos 2x失败，使用4x结果")
                    // 使用未2x的版本
                }
            }
            
            emit(ProcessingResult.Progress(0.9f, "保存结果..."))
            
            // 4. 保存结果到临时文件
            val startSaveTime = System.currentTimeMillis()
            // The result is written to the app cache with a time-based name; onCleared deletes
            // files with the ncnn_output_ prefix.
            val outputUri = withContext(Dispatchers.IO) {
                val outputFile = File(context.cacheDir, "ncnn_output_${System.currentTimeMillis()}.png")
                // PNG is lossless, so the quality value 100 does not change the file.
                outputFile.outputStream().use { stream ->
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                Uri.fromFile(outputFile)
            }
            // saveTimeMs measures only the PNG encode and write; it is passed as the second field
            // of Success.
            val saveTimeMs = System.currentTimeMillis() - startSaveTime

            val outputSize = ImageSize(finalBitmap.width, finalBitmap.height)
            // originalSize here is the NCNN input, which is the shrunk bitmap whenever the 20000
            // px rule applied.
            val originalSize = ImageSize(originalBitmap.width, originalBitmap.height)
            emit(ProcessingResult.Success(outputUri, saveTimeMs, originalSize, outputSize))

        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
            // an Error emission with the reduce-resolution message.
            Log.e(TAG, "❌ 内存不足", e)
            emit(ProcessingResult.Error(context.getString(R.string.error_oom_reduce_resolution)))
        } catch (e: Exception) {
            Log.e(TAG, "❌ NCNN处理异常", e)
            emit(ProcessingResult.Error("NCNN处理异常: ${e.message}"))
        } finally {
            // 5. 释放 NCNN 资源
            ncnnProcessor?.release()
            // finally runs on success, error and cancellation, so the processor is released and no
            // longer reachable for cancel after every run.
            activeNcnnProcessor = null
            Log.d(TAG, "✅ NCNN资源已清理")
        }
    }.flowOn(Dispatchers.Default)
    
    /**
     * 计算最优分块大小
     * 根据设备总内存选择分块大小
     */
    private fun getOptimalTileSize(): Int {
        // 从活动管理器获取内存信息
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Example: 3 GiB of total RAM is below 4 × 1024³ = 4294967296 bytes and gets 256 px tiles.
        // The L suffix keeps the product in Long, since as an Int it would overflow to 0.
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        
        // 根据设备总RAM决定分块大小
        return if (memoryInfo.totalMem < 4L * 1024 * 1024 * 1024) {
            // 低RAM设备(<4GB)
            256
        } else {
            512
        }
    }
    
    /**
     * 检查内存压力
     * 如果Java堆使用超过80%，提示可能OOM
     */
    private fun isMemoryPressureHigh(): Boolean {
        val runtime = Runtime.getRuntime()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        val maxMemory = runtime.maxMemory()
        // Example: 410 MB used of a 512 MB heap is 80.07%, truncated to 80, which is not above 80,
        // so the result is false; 420 MB gives 82 and true. Only Java heap use is counted.
        val usedPercent = (usedMemory.toFloat() / maxMemory * 100).toInt()
        
        if (usedPercent > 80) {
            Log.w(TAG, "⚠️ 内存压力高: ${usedPercent}%")
            return true
        }
        return false
    }
    
    

    // ==================== 结果操作 ====================

    /**
     * 保存处理后的图片到相册
     */
    fun saveImage() {
        // Both values are read before launching, so the save uses these captured references even
        // if the result fields change while it runs.
        val processedUri = _processedImageUri.value
        val processedBitmap = _processedBitmap.value
        
        // 优先使用 URI（避免加载大图 OOM），降级到 Bitmap
        if (processedUri == null && processedBitmap == null) {
            Log.w(TAG, "⚠️ 没有可保存的图片")
            return
        }

        if (_isSaving.value) {
            Log.w(TAG, "⚠️ 已在保存中，忽略重复请求")
            return
        }

        viewModelScope.launch {
            _isSaving.value = true

            try {
                // A result Uri means the full file exists in cache. saveUriToGallery copies it as
                // a stream, so the full-resolution output is saved rather than the preview.
                if (processedUri != null) {
                    // 优先：从 URI 流拷贝（不加载到内存，避免大图 OOM）
                    Log.d(TAG, "💾 开始保存处理结果（流拷贝，避免大图OOM）...")
                    
                    val result = withContext(Dispatchers.IO) {
                        imageSaveHelper.saveUriToGallery(processedUri)
                    }
                    
                    result.fold(
                        onSuccess = { savedUri ->
                            Log.d(TAG, "✅ 保存成功：$savedUri")
                            // 保存成功后，通知广告管理器
                            viewModelScope.launch {
                                // Launched separately so the ad manager's work does not delay
                                // setting the Saved state.
                                adManager.notifySavedImage()
                            }
                            _uiState.value = EnlargeUiState.Saved(savedUri)
                        },
                        onFailure = { exception ->
                            Log.e(TAG, "❌ 保存失败：${exception.message}")
                            _uiState.value = EnlargeUiState.Error(
                                exception.message ?: context.getString(R.string.error_save_failed)
                            )
                        }
                    )
                } else if (processedBitmap != null) {
                    // 降级：使用已加载的 Bitmap（可能是预览图）
                    Log.w(TAG, "⚠️ 使用预览图片保存：${processedBitmap.width}x${processedBitmap.height}")
                    // Fallback when no result file exists, such as an online run with empty image
                    // bytes. It saves the preview bitmap as JPEG, which can be smaller than the
                    // real result.
                    val fileName = "AI_Enlarged_${System.currentTimeMillis()}.jpg"
                    val result = imageSaveHelper.saveBitmapToGallery(processedBitmap, fileName)
                    result.fold(
                        onSuccess = { savedUri ->
                            Log.d(TAG, "保存成功：$savedUri")
                            // 保存成功后，通知广告管理器
                            viewModelScope.launch {
                                adManager.notifySavedImage()
                            }
                            _uiState.value = EnlargeUiState.Saved(savedUri)
                        },
                        onFailure = { exception ->
                            Log.e(TAG, "保存失败：${exception.message}")
                            _uiState.value = EnlargeUiState.Error(
                                exception.message ?: context.getString(R.string.error_save_failed)
                            )
                        }
                    )
                } else {
                    _uiState.value = EnlargeUiState.Error(
                        context.getString(R.string.error_save_image_unavailable)
                    )
                }
            } catch (e: Exception) {
                // Exceptions thrown by the helpers, as opposed to returned as failed Results, end
                // here with the generic save-failed message.
                Log.e(TAG, "❌ 保存异常", e)
                _uiState.value = EnlargeUiState.Error(
                    context.getString(R.string.error_save_failed)
                )
            } finally {
                _isSaving.value = false
            }
        }
    }

    /**
     * 分享图片
     */
    fun shareImage() {
        // Shares the preview bitmap rather than the cache file. When createShareableUri returns
        // null, the state is left unchanged.
        val bitmap = _processedBitmap.value ?: return
        val uri = imageSaveHelper.createShareableUri(bitmap)

        if (uri != null) {
            _uiState.value = EnlargeUiState.ReadyToShare(uri)
        }
    }

    /**
     * 丢弃结果，恢复到初始状态
     */
    fun discardResults() {
        // 处理中绝对禁止操作
        if (_isProcessing.value) {
            Log.w(TAG, "⚠️ 处理中不允许丢弃结果")
            return
        }
        
        Log.d(TAG, "丢弃处理结果，恢复到初始状态")
        
        // 安全回收Bitmap
        _processedBitmap.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                val sizeMB = bitmap.byteCount / (1024 * 1024)
                Log.d(TAG, "♻️ 回收旧Bitmap: ${bitmap.width}x${bitmap.height}, ${sizeMB}MB")
                bitmap.recycle()
            }
        }
        // The selected image, its Uri and the cached original are kept, so the same picture can be
        // processed again without reloading.
        _processedBitmap.value = null
        _processedImageUri.value = null
        _processingProgress.value = 0f
        // The System.gc call below is only a request; the runtime may ignore it.
        _uiState.value = EnlargeUiState.Idle
        
        // 立即触发GC
        System.gc()
    }

    /**
     * 重置所有状态到初始状态
     */
    fun resetState() {
        // 处理中绝对禁止操作
        if (_isProcessing.value) {
            Log.w(TAG, "⚠️ 处理中不允许重置")
            return
        }
        
        // 安全回收Bitmap
        _processedBitmap.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                val sizeMB = bitmap.byteCount / (1024 * 1024)
                Log.d(TAG, "♻️ 回收旧Bitmap: ${bitmap.width}x${bitmap.height}, ${sizeMB}MB")
                bitmap.recycle()
            }
        }
        _processedBitmap.value = null
        _processedImageUri.value = null
        // Unlike discardResults, this also forgets the original size and the cached full image, so
        // the next run with the same Uri decodes from the Uri again.
        _originalImageSize.value = null
        
        // 清理缓存的原图（如果与 _selectedImage 不同）
        _cachedOriginalImage?.let { bitmap ->
            if (!bitmap.isRecycled && bitmap != _selectedImage.value) {
                // Skipped when the cache is the display bitmap itself (no sampling on load),
                // because that bitmap is still shown as _selectedImage.
                bitmap.recycle()
                Log.d(TAG, "♻️ 回收缓存原图")
            }
        }
        _cachedOriginalImage = null
        _uiState.value = EnlargeUiState.Idle
        
        // 立即触发GC
        System.gc()
    }

    /**
     * 设置选中的图片
     */
    fun setSelectedImage(bitmap: Bitmap) {
        // Only the display bitmap and the result fields change. _imageUri and _cachedOriginalImage
        // keep what loadImageFromUri set, and those are what startProcessing reads.
        _selectedImage.value = bitmap
        _processedBitmap.value = null
        _processedRealSize.value = null
        _uiState.value = EnlargeUiState.Idle
    }

    /**
     * 设置是否显示无次数提示
     */
    fun setShowNoCreditsDialog(show: Boolean) {
        _showNoCreditsDialog.value = show
    }
    
    // ==================== ViewModel 特有的资源管理 ====================
    
    /**
     * 是否有广告可用
     */
    val isAdAvailable: StateFlow<Boolean> = adManager.isAdAvailable
    
    /**
     * 激励视频入口（当前不执行任何操作）
     */
    fun showRewardedAd(activity: Activity) {
    }
    
    /**
     * 获取缓存的原图，避免重复加载大图导致 OOM
     */
    val cachedOriginalImage: Bitmap?
        get() = _cachedOriginalImage
    
    // ==================== 历史记录和任务管理 ====================
    
    /**
     * 是否可以使用功能
     * 先检查购买状态（无限使用权），如果有购买直接返回 true
     * 否则检查免费次数是否足够
     */
    suspend fun canProcess(): Boolean {
        // The purchase is checked first, so credits are never read for buyers; without a purchase,
        // at least one credit is needed.
        return if (purchaseManager.hasPurchase()) {
            // 用户已购买无限使用权，直接返回 true
            true
        } else {
            // 没有购买，检查免费次数
            creditsManager.getCredits() > 0
        }
    }
    
    /**
     * 消费一次使用次数
     * 如果已购买无限使用权，不消耗次数，直接返回 true
     */
    suspend fun consumeCredit(): Boolean {
        // For non-buyers the result is whatever creditsManager.consumeCredit reports;
        // processOnline does not look at the returned value.
        return if (purchaseManager.hasPurchase()) {
            // 用户已购买无限使用权，不消耗次数
            true
        } else {
            // 消耗一次免费次数
            creditsManager.consumeCredit()
        }
    }
    
    /**
     * 取消处理
     * 同时支持 Online API 和 Offline NCNN 两种取消机制
     */
    fun cancelProcessing() {
        if (!_isProcessing.value) {
            Log.w(TAG, "⚠️ 当前没有正在进行的处理任务")
            return
        }
        
        Log.i(TAG, "🛑 用户取消处理")
        
        // 取消 NCNN 离线处理 (如果有使用)
        activeNcnnProcessor?.let {
            // The processor is cancelled first, then the coroutine. The processor is null for
            // online runs and before NCNN starts.
            it.cancel()  // 取消图像放大
        }
        
        // 取消协程任务 (Online API 的 flow collection 会被中断)
        processingJob?.cancel()
        processingJob = null
        
        // 更新历史记录状态
        currentHistoryId?.let { taskId ->
            viewModelScope.launch {
                // Launched in viewModelScope, which is still active, so the status write outlives
                // this call. The id is cleared at once so later phase handlers do not write it
                // again.
                historyRepository.updateStatus(taskId, ProcessingStatus.CANCELLED)
            }
            currentHistoryId = null
        }
        
        // State is reset here directly rather than through the cancelled job's catch blocks, so
        // the UI returns to Idle immediately.
        _isProcessing.value = false
        _processingProgress.value = 0f
        _uiState.value = EnlargeUiState.Idle
        
        // 触发GC
        System.gc()
    }
    
    /**
     * 用户主动离开在线处理页面（服务器继续处理）
     * 区别于 cancelProcessing()：只取消本地协程，不更新历史记录状态
     */
    fun leaveOnlineProcessing() {
        if (!_isProcessing.value) return
        
        // pollOnlineTask was launched directly in viewModelScope, not inside processingJob.
        // Cancelling the job here leaves that polling running, and it still writes the final
        // history status.
        Log.i(TAG, "👋 用户离开在线处理页面（服务器继续处理）")
        
        // 取消本地协程
        processingJob?.cancel()
        processingJob = null
        
        // 不更新历史记录状态
        currentHistoryId = null
        
        _isProcessing.value = false
        _processingProgress.value = 0f
        _uiState.value = EnlargeUiState.Idle
    }
    
    /**
     * 释放所有资源：取消处理、回收 Bitmap、删除 NCNN 临时输出文件
     */
    override fun onCleared() {
        // Cancelling the NCNN processor and the job explicitly does not depend on when the
        // framework cancels viewModelScope.
        super.onCleared()
        activeNcnnProcessor?.cancel()
        processingJob?.cancel()
        processingJob = null
        activeNcnnProcessor = null

        // The cached original, display bitmap and preview are recycled. Without sampling the cache
        // and the display bitmap are the same object, and the isRecycled check stops a second
        // recycle.
        _cachedOriginalImage?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        _cachedOriginalImage = null

        _selectedImage.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        _selectedImage.value = null

        _processedBitmap.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        _processedBitmap.value = null

        try {
            // Only files named with the ncnn_output_ prefix are removed. A failure to list or
            // delete is swallowed, so clearing never throws.
            context.cacheDir.listFiles { file ->
                file.name.startsWith("ncnn_output_")
            }?.forEach { file ->
                file.delete()
            }
        } catch (e: Exception) {
        }

        Log.i(TAG, "✅ EnlargeViewModel.onCleared: 资源已全部释放")
    }

    /**
     * 离线处理结果收集器
     */
    private inner class OfflineResultCollector(
        private val startTime: Long,
        private val processedImage: Bitmap,
        private val image: Bitmap
    ) : FlowCollector<ProcessingResult> {
        /**
         * processedImage is the bitmap NCNN actually ran on and image is the original; they are
         * the same object unless processOffline shrank the input.
         */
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
                    _isProcessing.value = false
                    val processingTime = System.currentTimeMillis() - startTime
                    // originalSize reports the processed input, so after an auto-shrink the screen
                    // shows the shrunk size, not the picked image's size.
                    _uiState.value = EnlargeUiState.Success(
                        originalSize = "${processedImage.width}x${processedImage.height}",
                        newSize = "${result.outputSize.width}x${result.outputSize.height}",
                        processingTime = processingTime
                    )
                    // 显示自动调整提示
                    if (processedImage !== image) {
                        Log.i(
                            "EnlargeViewModel",
                            "ℹ️ 图片已自动调整: ${image.width}x${image.height} → ${processedImage.width}x${processedImage.height}"
                        )
                    }
                    // 清理处理过的图片（如果是新创建的）
                    if (processedImage !== image) {
                        // The shrunk input is recycled once the result file exists;
                        // processOffline's catch checks isRecycled before recycling it again.
                        withContext(Dispatchers.IO) {
                            processedImageCleanup(processedImage)
                        }
                    }
                }

                is ProcessingResult.Error -> {
                    Log.e("EnlargeViewModel", "处理失败: ${result.message}")
                    _isProcessing.value = false
                    // The detailed message from processWithNCNN is only logged; the user sees the
                    // generic offline-failed text.
                    _uiState.value = EnlargeUiState.Error(
                        context.getString(R.string.error_offline_failed_try_online)
                    )
                    // 清理处理过的图片
                    if (processedImage !== image) {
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
                    // Upload fills 0–30% of the bar: 50% uploaded gives 50 / 100 × 0.3 = 0.15.
                    _processingProgress.value = phase.progress / 100f * 0.3f
                    _processingStage.value = "uploading"
                }

                is PhotoAIService.ProcessingPhase.Processing -> {
                    Log.i("EnlargeViewModel", "⏳ 服务器处理中: taskCode=${phase.taskCode}")
                    // Server-side processing reports no fine progress, so the bar is set to 50%
                    // for the whole wait.
                    _processingProgress.value = 0.5f
                    _processingStage.value = "processing"
                    // 启动轮询
                    viewModelScope.launch {
                        // The poller creates the history record and only then sets
                        // currentHistoryId, so a cancel that arrives before that finds no id to
                        // mark.
                        pollOnlineTask(image, phase, scaleRadio)
                    }
                }

                is PhotoAIService.ProcessingPhase.Downloading -> {
                    Log.d("EnlargeViewModel", "📥 下载中: ${phase.progress.toInt()}%")
                    // Download fills 70–100%: 40% downloaded gives 0.7 + 0.4 × 0.3 = 0.82.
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
                            // With empty imageData no file is written and _processedImageUri stays
                            // null from startProcessing, so saveImage falls back to the preview
                            // bitmap.
                            val onlineFile = withContext(Dispatchers.IO) {
                                cacheOnlineResult(phase)
                            }
                            _processedImageUri.value = Uri.fromFile(onlineFile)
                            Log.i("EnlargeViewModel", "✅ 在线结果已缓存: ${phase.actualWidth}×${phase.actualHeight}")
                        } catch (e: Exception) {
                            Log.w("EnlargeViewModel", "在线结果写入临时文件失败: ${e.message}")
                            _processedImageUri.value = null
                        }
                    }
                    _isProcessing.value = false
                    // processingTime is 0 because the online path does not measure elapsed time.
                    _uiState.value = EnlargeUiState.Success(
                        originalSize = "${image.width}x${image.height}",
                        newSize = "${phase.actualWidth}x${phase.actualHeight}",
                        processingTime = 0
                    )
                    // Both this handler and pollOnlineTask, when it sees success, write SUCCESS
                    // for the record.
                    currentHistoryId?.let { historyId ->
                        viewModelScope.launch {
                            try {
                                // The write is wrapped in try so a failed history update does not
                                // surface as a processing error.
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
                    // The server's error text is shown exactly as received.
                    _uiState.value = EnlargeUiState.Error(phase.error)
                    currentHistoryId?.let { historyId ->
                        viewModelScope.launch {
                            markHistoryFailed(historyId)
                        }
                    }
                }

                is PhotoAIService.ProcessingPhase.Cancelled -> {
                    Log.i("EnlargeViewModel", "🛑 在线处理已取消")
                    _isProcessing.value = false
                    _processingStage.value = ""
                    // A server-side cancel returns the screen to Idle, the same as a local cancel.
                    _uiState.value = EnlargeUiState.Idle
                    currentHistoryId?.let { historyId ->
                        viewModelScope.launch {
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
        // Writes JPEG at quality 95 under the same ncnn_output_ prefix, so onCleared removes these
        // files too.
        val file = java.io.File(context.cacheDir, "ncnn_output_${System.currentTimeMillis()}.jpg")
        java.io.FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        return Uri.fromFile(file)
    }

    /**
     * Starts processing with these options once the credits allow it (see checkCreditsAndProcess).
     */
    suspend fun processImage(options: EnlargerOptions) {
        // Storing the options first means that startProcessing, which reads _enlargerOptions, uses
        // them for any run started afterwards.
        updateOptions(options)
        checkCreditsAndProcess(this, mutableStateOf(options))
    }

    /**
     * Runs the processing again after the screen stopped it on leaving the foreground.
     */
    fun restartProcessing() {
        // Has the same guards as startProcessing: it does nothing without a Uri or while a run is
        // active.
        startProcessing()
    }

    /**
     * Writes the selected image to a temporary file for the crop screen and returns its Uri, or
     * null without an image.
     */
    fun prepareCropUri(context: Context): Uri? {
        // Crops the display bitmap, which is downsampled for images over 2048 px, so the crop
        // input can be smaller than the original file.
        val bitmap = _selectedImage.value ?: return null
        val tempFile = File(context.cacheDir, "temp_crop_${System.currentTimeMillis()}.jpg")
        tempFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // FileProvider resolves this only if a provider with the authority
        // packageName.fileprovider is declared and its paths cover cacheDir.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", tempFile)
    }

    /** Decodes the offline output for display, at most 2048 px on its longest side. */
    private fun previewBitmap(result: ProcessingResult.Success): Bitmap = loadBitmapFromUri(context, result.outputUri)!!

    /** Frees the resized input once the result is kept. */
    private fun processedImageCleanup(processedImage: Bitmap) {
        // The isRecycled check lets this run on a bitmap that was already freed elsewhere.
        if (!processedImage.isRecycled) processedImage.recycle()
    }

    /** Frees the resized input after a failed run. */
    private fun processedImageFallback(processedImage: Bitmap) {
        processedImageCleanup(processedImage)
    }

    /** Keeps the downloaded online result in the cache, so it can be saved without re-encoding. */
    private fun cacheOnlineResult(phase: PhotoAIService.ProcessingPhase.Completed): File {
        // The server's bytes are written unchanged; naming the file .png does not re-encode them.
        val file = File(context.cacheDir, "online_result_${System.currentTimeMillis()}.png")
        file.writeBytes(phase.imageData)
        return file
    }

    /**
     * Records the online task in history once the server has it, then follows it until it ends,
     * so the record is complete even when this screen is left.
     */
    private suspend fun pollOnlineTask(image: Bitmap, phase: PhotoAIService.ProcessingPhase.Processing, scaleRadio: Int?) {
        // Records the task with the input image, task code, scale and input size. currentHistoryId
        // then lets cancelProcessing mark the record cancelled.
        val historyId = historyRepository.createRecord(image, phase.taskCode, PhotoAIType.ENLARGER, scaleRadio, image.width, image.height)
        currentHistoryId = historyId
        // Polls every 4 seconds for at most 300000 ms (5 minutes), about 75 checks. When the
        // deadline passes, the loop ends without changing the record.
        val deadline = System.currentTimeMillis() + 300_000L
        while (System.currentTimeMillis() < deadline) {
            val (status, url) = try {
                // A failed status request counts as still processing, so a network error does not
                // end the record early.
                photoAIService.checkStatusOnce(phase.taskCode, PhotoAIService.TYPE_ENLARGER, scaleRadio)
            } catch (e: Exception) {
                Log.w(TAG, "历史任务状态查询失败: ${e.message}")
                "processing" to ""
            }
            // success stores the returned URL; failed and error mark FAILED; removed and timeout
            // mark CANCELLED. Any other status keeps polling.
            when (status) {
                "success" -> { historyRepository.updateStatus(historyId, ProcessingStatus.SUCCESS, url); return }
                "failed", "error" -> { markHistoryFailed(historyId); return }
                "removed", "timeout" -> { markHistoryCancelled(historyId); return }
            }
            // delay can be cancelled, so cancelling viewModelScope stops the loop at this point.
            kotlinx.coroutines.delay(4000L)
        }
    }

    /**
     * Shared by the Failed phase handler and pollOnlineTask, so both write the same status.
     */
    private suspend fun markHistoryFailed(id: String) {
        historyRepository.updateStatus(id, ProcessingStatus.FAILED)
    }

    /**
     * Shared by the Cancelled phase handler and pollOnlineTask for removed or timed-out tasks.
     */
    private suspend fun markHistoryCancelled(id: String) {
        historyRepository.updateStatus(id, ProcessingStatus.CANCELLED)
    }
}
