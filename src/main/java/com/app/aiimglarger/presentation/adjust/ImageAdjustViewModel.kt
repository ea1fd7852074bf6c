package com.app.aiimglarger.presentation.adjust

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.graphics.scale
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.R
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.AdjustCategory
import com.app.aiimglarger.data.model.FilterCategory
import com.app.aiimglarger.data.model.FilterPreset
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState
import com.app.aiimglarger.data.model.LUTItem
import com.app.aiimglarger.data.model.ModelType
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
import com.app.aiimglarger.domain.processor.ImageAdjustProcessor
import com.app.aiimglarger.domain.service.FilterPresetManager
import com.app.aiimglarger.domain.service.LUTManager
import com.app.aiimglarger.domain.service.MemoryMonitor
import com.app.aiimglarger.util.ImageUtilsHelper
import com.app.aiimglarger.utils.ImageResizer
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Image Adjustment ViewModel
 * 
 * Manages:
 * - Image loading and processing
 * - Adjustment parameters
 * - LUT filter application
 * - Filter preset selection (type filters with intensity)
 * - Offline/Online processing modes
 * - Credits and ads
 */
@HiltViewModel
class ImageAdjustViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val adjustProcessor: ImageAdjustProcessor,
    private val imageUtils: ImageUtilsHelper,
    private val photoAIService: PhotoAIService,
    internal val historyRepository: HistoryRepository,
    private val memoryMonitor: MemoryMonitor,
    private val filterPresetManager: FilterPresetManager,
    internal val lutManager: LUTManager,
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    private val adManager: AdManager
) : ViewModel() {
    
    internal val _state = MutableStateFlow<ImageAdjustState>(ImageAdjustState.Idle)
    val state: StateFlow<ImageAdjustState> = _state.asStateFlow()
    
    // Current adjustment parameters
    internal val _parameters = MutableStateFlow(ImageAdjustParameters())
    val parameters: StateFlow<ImageAdjustParameters> = _parameters.asStateFlow()

    // History save link: record the current history item's ID (for saving processed preview later)
    internal var currentHistoryId: String? = null
    
    // Original image (source)
    internal val _originalImage = MutableStateFlow<Bitmap?>(null)
    val originalImage: StateFlow<Bitmap?> = _originalImage.asStateFlow()
    
    // Original image for comparison (always unprocessed)
    private val _compareOriginalImage = MutableStateFlow<Bitmap?>(null)
    val compareOriginalImage: StateFlow<Bitmap?> = _compareOriginalImage.asStateFlow()
    
    // Preview image (processed with current parameters)
    internal val _previewImage = MutableStateFlow<Bitmap?>(null)
    val previewImage: StateFlow<Bitmap?> = _previewImage.asStateFlow()

    internal val _exportImage = MutableStateFlow<Bitmap?>(null)
    val exportImage: StateFlow<Bitmap?> = _exportImage.asStateFlow()

    internal var exportOriginalImage: Bitmap? = null

    private var filterPreviewBitmap: Bitmap? = null

    private var livePreviewBitmap: Bitmap? = null
    
    // Selected adjustment category
    private val _selectedCategory = MutableStateFlow<AdjustCategory?>(null)
    val selectedCategory: StateFlow<AdjustCategory?> = _selectedCategory.asStateFlow()
    
    // Selected filter category
    private val _selectedPresetCategory = MutableStateFlow(FilterCategory.ALL)
    val selectedPresetCategory: StateFlow<FilterCategory> = _selectedPresetCategory.asStateFlow()
    
    // Selected LUT filter (Propagate the flow to observe changes)
    internal val _selectedLUT = MutableStateFlow<LUTItem?>(null)
    val selectedLUT: StateFlow<LUTItem?> = _selectedLUT.asStateFlow()
    
    internal val _currentLUTIntensity = MutableStateFlow(0.8f)  // default intensity
    val currentLUTIntensity: StateFlow<Float> = _currentLUTIntensity.asStateFlow()
    
    internal val _showLUTIntensity = MutableStateFlow(false)  // whether to show the LUT intensity slider
    val showLUTIntensity: StateFlow<Boolean> = _showLUTIntensity.asStateFlow()
    
    // Selected Preset filter (Propagate the flow to observe changes)
    internal val _selectedPreset = MutableStateFlow<FilterPreset?>(null)
    val selectedPreset: StateFlow<FilterPreset?> = _selectedPreset.asStateFlow()
    
    private val _currentPresetIntensity = MutableStateFlow(0.7f)  // default intensity
    val currentPresetIntensity: StateFlow<Float> = _currentPresetIntensity.asStateFlow()
    
    internal val _showPresetIntensity = MutableStateFlow(false)  // whether to show the Preset intensity slider
    val showPresetIntensity: StateFlow<Boolean> = _showPresetIntensity.asStateFlow()
    
    // No credits dialog
    private val _showNoCreditsDialog = MutableStateFlow(false)
    val showNoCreditsDialog: StateFlow<Boolean> = _showNoCreditsDialog.asStateFlow()
    
    // Compare mode
    private val _showCompare = MutableStateFlow(false)
    val showCompare: StateFlow<Boolean> = _showCompare.asStateFlow()
    
    // Processing mode (Offline / Online)
    internal val _modelType = MutableStateFlow(ModelType.OFFLINE)
    val modelType: StateFlow<ModelType> = _modelType.asStateFlow()
    
    // Online processing progress
    internal val _processingProgress = MutableStateFlow(0f)
    val processingProgress: StateFlow<Float> = _processingProgress.asStateFlow()
    internal val _processingStage = MutableStateFlow("")
    val processingStage: StateFlow<String> = _processingStage.asStateFlow()
    
    // Adjustment processing job
    private var adjustmentProcessingJob: kotlinx.coroutines.Job? = null
    
    // Debounce job for parameter adjustment
    private var debounceJob: kotlinx.coroutines.Job? = null
    
    // Adjustment state (used to display "Adjusting..." hint on UI)
    private val _isAdjusting = MutableStateFlow(false)
    val isAdjusting: StateFlow<Boolean> = _isAdjusting.asStateFlow()
    
    private var lutProcessingJob: kotlinx.coroutines.Job? = null
    private var presetProcessingJob: kotlinx.coroutines.Job? = null

    private var livePreviewJob: kotlinx.coroutines.Job? = null

    // LUT thumbnail cache (completely independent of the main preview)
    private val lutThumbnailCache = java.util.concurrent.ConcurrentHashMap<String, Bitmap>()
    
    // Preset thumbnail cache (completely independent of the main preview)
    private val presetThumbnailCache = java.util.concurrent.ConcurrentHashMap<String, Bitmap>()
    
    // Thumbnail cache version: incremented on reset and on a new image so the UI reloads thumbnails
    private val _thumbnailVersion = MutableStateFlow(0)
    val thumbnailVersion: StateFlow<Int> = _thumbnailVersion.asStateFlow()

    private val adjustProcessingMutex = Mutex()

    /**
     * ViewModel cleanup: release all Bitmap resources and caches
     */
    override fun onCleared() {
        super.onCleared()
        
        // Cancel all running tasks
        debounceJob?.cancel()
        lutProcessingJob?.cancel()
        presetProcessingJob?.cancel()
        adjustmentProcessingJob?.cancel()
        
        // Clear caches
        clearLUTThumbnailCache()
        clearPresetThumbnailCache()
        
        // Release stored Bitmaps (preview + export + original)
        filterPreviewBitmap?.recycle()
        filterPreviewBitmap = null
        
        val original = _originalImage.value
        val preview = _previewImage.value
        val export = _exportImage.value

        // Set StateFlow to null, then recycle to prevent UI from accessing recycled objects
        _originalImage.value = null
        _previewImage.value = null
        _exportImage.value = null
        
        // After loadImage, original, preview and export are often the same instance. The identity
        // checks recycle each distinct bitmap only once, because recycling one object twice
        // through different references would touch a freed bitmap.
        original?.takeIf { !it.isRecycled }?.recycle()
        preview?.takeIf { !it.isRecycled && it != original }?.recycle()
        export?.takeIf { !it.isRecycled && it != original && it != preview }?.recycle()
        
        Log.d(TAG, "ViewModel cleared")
    }

    /**
     * Load image from URI
     */
    fun loadImage(uri: Uri?) {
        if (uri == null) {
            Log.w(TAG, "URI为空，无法加载图片")
            _state.value = ImageAdjustState.Error("未选择图片")
            return
        }
        viewModelScope.launch {
            try {
                _state.value = ImageAdjustState.Processing
                withContext(Dispatchers.IO) {
                    // The processor cache is cleared before decoding, so the memory it held is
                    // released before a new full-size bitmap is allocated.
                    adjustProcessor.clearCache()
                }
                val bitmap = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                        ?: throw IllegalStateException("Failed to load image")
                }
                
                // ✅ 检查图片分辨率（防止内存溢出）
                if (!memoryMonitor.isResolutionSafe(bitmap.width, bitmap.height)) {
                    withContext(Dispatchers.IO) {
                        bitmap.recycle()
                    }
                    
                    val errorMsg = "图片尺寸过大：${bitmap.width}x${bitmap.height}\n最大支持单边 25000px"
                    _state.value = ImageAdjustState.Error(errorMsg)
                    return@launch
                }
                
                Log.d(TAG, "📸 原图: ${bitmap.width}x${bitmap.height}")
                
                // Set original images
                val (previewBitmap, exportBitmap, filterBitmap) = withContext(Dispatchers.IO) {
                    // Thumbnails are rendered from a copy at most 256 px on its longest side.
                    Triple(bitmap, bitmap, ImageResizer.fitWithin(bitmap, 256))
                }
                filterPreviewBitmap = filterBitmap
                livePreviewBitmap = withContext(Dispatchers.IO) {
                    previewBitmap
                }
                _originalImage.value = previewBitmap
                _compareOriginalImage.value = previewBitmap
                _previewImage.value = previewBitmap
                _exportImage.value = exportBitmap
                exportOriginalImage = exportBitmap
                clearLUTThumbnailCache()
                clearPresetThumbnailCache()
                _thumbnailVersion.value++
                
                _state.value = ImageAdjustState.Idle
                // A cropped image comes back unedited while the edits stay; they are applied once.
                if (_parameters.value.hasAnyAdjustments() || _selectedLUT.value != null) applyOfflineAdjustments()
                
            } catch (e: OutOfMemoryError) {
                // After an OOM, none of the image flows are updated, so whatever image was shown
                // before stays in place.
                android.util.Log.e(TAG, "❌ 加载图片OOM", e)
                System.gc()
                _state.value = ImageAdjustState.Error(context.getString(R.string.error_oom_use_smaller_image))
            } catch (e: Exception) {
                _state.value = ImageAdjustState.Error(e.message ?: "Failed to load image")
            }
        }
    }

    /**
     * Update a single adjustment parameter
     */
    fun updateParameter(update: ImageAdjustParameters.() -> ImageAdjustParameters) {
        _parameters.value = _parameters.value.update()
        
        // Cancel previous adjustment processing task and debounce; in online mode that job is the
        // upload, which goes on.
        if (_modelType.value == ModelType.OFFLINE) adjustmentProcessingJob?.cancel()
        debounceJob?.cancel()
        _isAdjusting.value = true
        // This debounce is 300 ms. Each parameter change cancels both the pending render and the
        // running offline one, so a slider drag renders only once it settles. In online mode a
        // change only clears the indicator and triggers no upload.
        debounceJob = viewModelScope.launch {
            kotlinx.coroutines.delay(300)
            when (_modelType.value) {
                ModelType.OFFLINE -> applyAdjustments()
                ModelType.ONLINE -> {
                    // Online mode does not re-render on parameter changes
                    _isAdjusting.value = false
                }
            }
        }
    }

    /**
     * Select adjustment category
     */
    fun selectCategory(category: AdjustCategory?) {
        _selectedCategory.value = category
    }
    
    /**
     * Reset current category parameters to default
     */
    fun resetCategory(category: AdjustCategory) {
        _parameters.value = when (category) {
            AdjustCategory.LIGHT -> _parameters.value.copy(
                exposure = 0f,
                brightness = 0f,
                highlights = 0f,
                shadows = 0f,
                whites = 0f,
                blacks = 0f
            )
            AdjustCategory.COLOR -> _parameters.value.copy(
                saturation = 0f,
                vibrance = 0f,
                temperature = 0f,
                tint = 0f,
                redhueoffset = 0f
            )
            AdjustCategory.DETAIL -> _parameters.value.copy(
                clarity = 0f,
                textures = 0f,
                sharpness = 0f,
                dehaze = 0f,
                denoise = 0f,
                vignette = 0f
            )
            else -> _parameters.value
        }
        // Unlike updateParameter, this renders right away with no debounce. It runs even for
        // categories that are returned unchanged.
        applyAdjustments()
    }
    
    /**
     * Reset all parameters to default
     */
    fun resetAll() {
        // The preview goes back to the loaded original. The export goes back to
        // exportOriginalImage, which can be the enhanced online result instead of the decoded
        // file.
        debounceJob?.cancel()
        adjustmentProcessingJob?.cancel()
        lutProcessingJob?.cancel()
        presetProcessingJob?.cancel()
        _isAdjusting.value = false
        _parameters.value = ImageAdjustParameters()
        _selectedLUT.value = null
        _showLUTIntensity.value = false
        _selectedPreset.value = null
        _showPresetIntensity.value = false
        _previewImage.value = _originalImage.value
        _exportImage.value = exportOriginalImage
        _state.value = ImageAdjustState.Idle
        
        // Clear caches and increment version to trigger UI refresh
        clearLUTThumbnailCache()
        clearPresetThumbnailCache()
        // The version bump tells the UI to request thumbnails again, now that both caches are
        // empty.
        _thumbnailVersion.value++  // trigger StateFlow update
    }

    /**
     * Update filter category
     */
    fun updatePresetCategory(category: FilterCategory) {
        _selectedPresetCategory.value = category
    }

    /**
     * Apply adjustments; branch into on-device or online processing based on processing mode
     */
    fun applyAdjustments() {
        when (_modelType.value) {
            ModelType.OFFLINE -> applyOfflineAdjustments()
            ModelType.ONLINE -> applyOnlineEnhancement()
        }
    }

    @Deprecated("内部使用", ReplaceWith("applyAdjustments()"))
    private fun applyAdjustmentsOld() {
        val original = _originalImage.value ?: return
        viewModelScope.launch {
            try {
                _state.value = ImageAdjustState.Processing
                val adjustedBitmap = adjustProcessor.applyAdjustments(original, _parameters.value)
                _previewImage.value = adjustedBitmap
                _state.value = ImageAdjustState.Success(adjustedBitmap)
            } catch (e: Exception) {
                _state.value = ImageAdjustState.Error(e.message ?: "Failed to apply adjustments")
            }
        }
    }
    
    /**
     * Apply local adjustments (parameters and the selected LUT)
     */
    private fun applyOfflineAdjustments() {
        val source = _originalImage.value ?: return
        val exportSource = exportOriginalImage
        
        // Cancel any previous adjustment job
        adjustmentProcessingJob?.cancel()
        adjustmentProcessingJob = viewModelScope.launch {
            try {
                // Apply to preview and export layers
                val adjustedBitmap = applyAndSyncImages(
                    source,
                    exportSource,
                    _parameters.value,
                    _selectedLUT.value,
                    _currentLUTIntensity.value
                )
                
                // Update UI state
                _isAdjusting.value = false
                _state.value = ImageAdjustState.Success(adjustedBitmap)
                
            } catch (e: OutOfMemoryError) {
                // OOM-specific handling
                _isAdjusting.value = false
                Log.e(TAG, "❌ 应用调整OOM", e)
                System.gc()
                _state.value = ImageAdjustState.Error(context.getString(R.string.error_oom_use_smaller_image))
            } catch (e: Exception) {
                // 其他异常
                // If on-device applying adjustments is cancelled, also clear the adjusting indicator
                _isAdjusting.value = false
                // Cancellation happens whenever a newer adjustment replaces this job. It clears
                // the indicator but leaves the state unchanged, so superseded work shows no error.
                if (e !is kotlinx.coroutines.CancellationException) {
                    _state.value = ImageAdjustState.Error(e.message ?: "Failed to apply adjustments")
                }
            }
        }
    }

    private suspend fun applyAndSyncImages(
        original: Bitmap,
        exportOriginal: Bitmap?,
        params: ImageAdjustParameters,
        lut: LUTItem?,
        lutIntensity: Float
    ): Bitmap = adjustProcessingMutex.withLock {
        // Renders run one at a time in the order they were asked for, so the last one to publish
        // carries the latest settings.
        val previewResult = withContext(Dispatchers.Default) {
            val adjusted = adjustProcessor.applyAdjustments(original, params)
            // If applyLUT returns null, the adjusted image is used without the LUT, so a failed
            // LUT never blanks the preview.
            if (lut != null) lutManager.applyLUT(adjusted, lut, lutIntensity) ?: adjusted else adjusted
        }

        // The preview is published before the export render starts. The UI can therefore show the
        // new preview while the larger export layer is still processing.
        _previewImage.value = previewResult

        // The identity check (!==) decides whether the export is rendered separately. After a
        // plain load both references point to one bitmap, so the preview result is reused and
        // processing runs once. After an online result the export is the separate 4000 px wide
        // bitmap, so the same parameters and LUT are applied to it a second time.
        if (exportOriginal != null && exportOriginal !== original) {
            // Render the export-resolution layer with the same settings
            withContext(Dispatchers.Default) {
                val adjustedExport = adjustProcessor.applyAdjustments(exportOriginal, params)
                _exportImage.value = if (lut != null) {
                    lutManager.applyLUT(adjustedExport, lut, lutIntensity) ?: adjustedExport
                } else {
                    adjustedExport
                }
            }
        } else {
            _exportImage.value = previewResult
        }

        previewResult
    }
    
    /**
     * Apply online enhancement: upload the export image to the AI service and observe the processing phases
     */
    private fun applyOnlineEnhancement() {
        val original = _originalImage.value ?: return
        val exportOriginal = exportOriginalImage ?: original
        adjustmentProcessingJob?.cancel()
        currentHistoryId = null
        adjustmentProcessingJob = viewModelScope.launch {
            try {
                android.util.Log.i(TAG, "========================================")
                android.util.Log.i(TAG, "🌐 在线增强处理")
                android.util.Log.i(TAG, "========================================")
                // The adjustment parameters are applied to the export-resolution source before
                // upload. The upload therefore carries the user's edits at the highest resolution
                // held here.
                val uploadBitmap = withContext(Dispatchers.Default) {
                    ExportToUpload(this@ImageAdjustViewModel, exportOriginal)()
                }
                android.util.Log.i(TAG, "📸 上传图: ${uploadBitmap.width}x${uploadBitmap.height}")
                // The Processing state is set only after the local render finishes. The online
                // progress UI appears once the upload is ready.
                _state.value = ImageAdjustState.Processing

                photoAIService.processImage(
                    uploadBitmap,
                    PhotoAIService.TYPE_SHARPEN,
                    username,
                    null
                ).collect(EnhancementPhaseCollector(this@ImageAdjustViewModel, uploadBitmap))
            } catch (e: Throwable) {
                // Cancellation is rethrown so that cancelling or replacing adjustmentProcessingJob
                // stops the collect and does not show an error. The Throwable catch would
                // otherwise swallow it.
                if (e is CancellationException) throw e
                android.util.Log.e(TAG, "在线处理异常", e)
                _processingStage.value = ""
                _state.value = ImageAdjustState.Error(e.message ?: "Online processing failed")
            }
        }
    }

    private fun clearLUTThumbnailCache() {
        lutThumbnailCache.clear()
    }

    private fun clearPresetThumbnailCache() {
        presetThumbnailCache.clear()
    }

    
    /**
     * Get list of all available LUT filters
     */
    fun getAllLUTs(): List<LUTItem> {
        return lutManager.getAllLUTs()
    }
    
    /**
     * Get LUT filters for the specified category
     */
    fun getLUTsByCategory(category: String): List<LUTItem> {
        return lutManager.getLUTsByCategory(category)
    }
    
    /**
     * Apply LUT filter with the selected intensity
     */
    fun applyLUT(lut: LUTItem, intensity: Float = lut.defaultIntensity) {
        // Toggle intensity slider if same filter & default intensity
        if (_selectedLUT.value?.id == lut.id && intensity == lut.defaultIntensity) {
            // Tapping the selected LUT again at its default intensity only toggles the slider. It
            // does not reprocess. Because updateLUTIntensity calls this method, an intensity equal
            // to the default on the same LUT also ends up here.
            _showLUTIntensity.value = !_showLUTIntensity.value
            Log.d(TAG, "Toggle LUT intensity slider: ${_showLUTIntensity.value}")
            return
        }
        
        // Cancel previous LUT processing job
        lutProcessingJob?.cancel()
        
        _selectedLUT.value = lut
        _currentLUTIntensity.value = intensity
        
        // Hide intensity slider after applying (unless custom intensity)
        if (intensity == lut.defaultIntensity) {
            // A custom intensity keeps the slider open, so the user can keep adjusting it.
            _showLUTIntensity.value = false
        }
        
        val original = _originalImage.value
        val exportOriginal = exportOriginalImage
        
        // The selection and intensity are stored before this check, so they stay updated even when
        // the original is unavailable.
        if (original == null || original.isRecycled) {
            Log.e(TAG, "Cannot apply LUT: original image is null or recycled")
            _state.value = ImageAdjustState.Error("原图不可用")
            return
        }

        Log.i(TAG, "🎨 应用 LUT: ${lut.name}, intensity=$intensity")
        
        lutProcessingJob = viewModelScope.launch {
            try {
                _state.value = ImageAdjustState.Processing

                // The LUT is applied on top of the current adjustment parameters, not on the bare
                // original.
                val resultBitmap = applyAndSyncImages(
                    original,
                    exportOriginal,
                    _parameters.value,
                    lut,
                    intensity
                )

                Log.i(TAG, "  ✅ LUT 应用成功")

                _state.value = ImageAdjustState.Success(resultBitmap)

            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "❌ 应用LUT OOM", e)
                System.gc()
                _state.value = ImageAdjustState.Error(context.getString(R.string.error_oom_use_smaller_image))
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to apply LUT", e)
                    _state.value = ImageAdjustState.Error(e.message ?: "Failed to apply LUT")
                } else {
                    Log.d(TAG, "LUT processing cancelled")
                }
            }
        }
    }
    
    /**
     * Update LUT intensity (re-apply current LUT)
     */
    fun updateLUTIntensity(intensity: Float) {
        val currentLUT = _selectedLUT.value ?: return
        
        // Verify original image state is valid
        if (_originalImage.value == null || _originalImage.value?.isRecycled == true) {
            Log.e(TAG, "Cannot update LUT intensity: original image not available")
            return
        }
        
        // Cancel old processing job
        lutProcessingJob?.cancel()
        
        lutProcessingJob = viewModelScope.launch {
            try {
                // debounce: wait a short delay to avoid frequent updates
                delay(150)  // 150ms delay
                applyLUT(currentLUT, intensity)
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to update LUT intensity", e)
                }
            }
        }
    }
    
    /**
     * Hide LUT intensity slider
     */
    fun hideLUTIntensity() {
        _showLUTIntensity.value = false
    }
    
    /**
     * Get list of all available Preset filters
     */
    fun getAllPresets(): List<FilterPreset> {
        return filterPresetManager.getPresets()
    }
    
    /**
     * Get Preset filters for the specified category
     */
    fun getPresetsByCategory(category: String): List<FilterPreset> {
        return filterPresetManager.getPresets(category)
    }
    
    /**
     * Get available filter categories
     */
    fun getAvailablePresetCategories(): List<FilterCategory> {
        return filterPresetManager.getAvailableCategories()
    }
    
    /**
     * Apply Preset filter with the selected intensity
     */
    fun applyPreset(preset: FilterPreset) {
        // Toggle intensity slider if same filter
        if (_selectedPreset.value?.id != preset.id) {
            // Cancel previous preset processing job
            presetProcessingJob?.cancel()
            
            _selectedPreset.value = preset
            _currentPresetIntensity.value = preset.defaultIntensity
            _showPresetIntensity.value = false
            
            
            // Apply preset with default intensity
            if (_originalImage.value != null && _originalImage.value?.isRecycled != true) {
                // Get current parameters
                val currentParams = _parameters.value
                
                // Use FilterPresetManager to apply preset
                val newParams = filterPresetManager.applyPreset(
                    preset,
                    preset.defaultIntensity,
                    currentParams
                )
                _parameters.value = newParams
                
                // Apply adjustments with new parameters
                presetProcessingJob = viewModelScope.launch {
                    try {
                        // applyAdjustments launches its own job and returns at once. This try
                        // block only covers starting that work, not the rendering itself.
                        applyAdjustments()
                        Log.d(TAG, "Applied preset: ${preset.name} with intensity ${preset.defaultIntensity}")
                    } catch (e: Exception) {
                        if (e !is kotlinx.coroutines.CancellationException) {
                            Log.e(TAG, "Failed to apply preset", e)
                            _state.value = ImageAdjustState.Error(e.message ?: "Failed to apply preset")
                        }
                    }
                }
            } else {
                Log.e(TAG, "Cannot apply preset: original image is null or recycled")
                _state.value = ImageAdjustState.Error("原图不可用")
            }
        } else {
            // Same filter selected - toggle intensity slider
            _showPresetIntensity.value = !_showPresetIntensity.value
            Log.d(TAG, "Toggle preset intensity slider: ${_showPresetIntensity.value}")
        }
    }
    
    /**
     * Apply adjustments using current parameters with specific Preset intensity
     */
    fun applyPresetWithIntensity(preset: FilterPreset, intensity: Float) {
        // Get current parameters
        val currentParams = _parameters.value
        
        // Use FilterPresetManager to apply preset with intensity
        val newParams = filterPresetManager.applyPreset(
            preset,
            intensity,
            currentParams
        )
        
        // Directly set parameters
        _parameters.value = newParams
        
        // Apply adjustments to regenerate the image
        applyAdjustments()
    }
    
    /**
     * Update Preset intensity (re-apply current Preset with new parameters)
     */
    fun updatePresetIntensity(intensity: Float) {
        val currentPreset = _selectedPreset.value ?: return
        
        _currentPresetIntensity.value = intensity
        
        // Verify original image state is valid
        if (_originalImage.value == null || _originalImage.value?.isRecycled == true) {
            Log.e(TAG, "Cannot update preset intensity: original image not available")
            return
        }
        
        // Cancel old processing job
        presetProcessingJob?.cancel()
        
        // Get current parameters and reapply with new intensity
        val currentParams = _parameters.value
        // The preset is reapplied on top of the current parameters, which already contain the
        // earlier application of this preset.
        val newParams = filterPresetManager.applyPreset(
            currentPreset,
            intensity,
            currentParams
        )
        _parameters.value = newParams
        
        presetProcessingJob = viewModelScope.launch {
            try {
                // debounce: wait a short delay before applying to avoid frequent updates
                delay(150)  // 150ms delay
                applyAdjustments()
                Log.d(TAG, "Updated preset intensity: $intensity")
            } catch (e: Exception) {
                if (e !is kotlinx.coroutines.CancellationException) {
                    Log.e(TAG, "Failed to update preset intensity", e)
                }
            }
        }
    }
    
    /**
     * Hide Preset intensity slider
     */
    fun hidePresetIntensity() {
        _showPresetIntensity.value = false
    }
    
    /**
     * Generate LUT thumbnail with cache, based on the filter preview or original image
     */
    fun generateLUTThumbnail(lut: LUTItem, callback: (Bitmap?) -> Unit) {
        // Check cache first
        lutThumbnailCache[lut.id]?.let { cached ->
            if (!cached.isRecycled) {
                callback(cached)
                return
            } else {
                // Clean up invalid cache
                lutThumbnailCache.remove(lut.id)
            }
        }
        
        // Generate thumbnail in background
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Do not copy, directly use original image as source
                val source = filterPreviewBitmap ?: _originalImage.value
                
                if (source == null || source.isRecycled) {
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    return@launch
                }
                
                // Apply LUT directly on source image
                val result = lutManager.applyLUT(source, lut, lut.defaultIntensity)
                
                // Cache result
                if (result != null && !result.isRecycled) {
                    // The cache holds the result keyed by LUT id. Entries stay until loadImage,
                    // resetAll or onCleared clears the cache.
                    lutThumbnailCache[lut.id] = result
                }
                
                withContext(Dispatchers.Main) {
                    callback(result)
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "生成LUT缩略图失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    /**
     * Generate thumbnail for Preset, based on the filter preview or original image
     */
    fun generatePresetThumbnail(preset: FilterPreset, callback: (Bitmap?) -> Unit) {
        // Check cache first
        presetThumbnailCache[preset.id]?.let { cached ->
            if (!cached.isRecycled) {
                callback(cached)
                return
            } else {
                // Clean up invalid cache
                presetThumbnailCache.remove(preset.id)
            }
        }
        
        // Generate thumbnail in background
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Do not copy, directly use original image as source
                val source = filterPreviewBitmap
                    ?: _originalImage.value
                
                if (source == null || source.isRecycled) {
                    withContext(Dispatchers.Main) {
                        callback(null)
                    }
                    return@launch
                }
                
                // Apply preset directly on source image with base parameters
                val baseParams = ImageAdjustParameters()
                val thumbnailParams = filterPresetManager.applyPreset(
                    preset,
                    0.7f,  // default intensity
                    baseParams
                )
                
                val result = adjustProcessor.applyAdjustments(source, thumbnailParams)
                
                // Cache result
                if (result != null && !result.isRecycled) {
                    presetThumbnailCache[preset.id] = result
                }
                
                withContext(Dispatchers.Main) {
                    callback(result)
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "生成Preset缩略图失败: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    /**
     * Check if the current user can perform processing
     */
    suspend fun canProcess(): Boolean {
        // Users with a purchase can always process
        if (purchaseManager.hasPurchase()) {
            return true
        }
        
        // Free users need remaining credits
        val credits = creditsManager.getCredits()
        // A credit count of zero or less refuses processing for users without a purchase.
        return credits > 0
    }
    
    /**
     * Consume credit
     */
    suspend fun consumeCredit(): Boolean {
        // Users with a purchase do not consume credits
        if (purchaseManager.hasPurchase()) {
            // Purchasers are never charged. For everyone else, the result of CreditsManager
            // decides whether processing may go ahead.
            return true
        }
        
        // free users consume credit
        return creditsManager.consumeCredit()
    }

    /**
     * Save the export image (or the preview if no export image exists) to the gallery
     */
    suspend fun saveImage(): Uri? {
        // The export layer is preferred because it can hold the higher-resolution render. The
        // function returns null when no image is loaded or saving throws.
        val bitmap = _exportImage.value ?: _previewImage.value ?: return null

        // Under memory pressure the processor cache is dropped before saving, which frees room for
        // the gallery write.
        if (memoryMonitor.isMemoryWarning) {
            Log.w(TAG, "⚠️ 内存警告，清理缓存")
            adjustProcessor.clearCache()
            System.gc()
        }

        return try {
            imageUtils.saveBitmapToGallery(bitmap, "Adjusted_")
        } catch (e: Exception) {
            Log.e(TAG, "保存图片失败", e)
            null
        }
    }
    
    /**
     * Show rewarded ad (currently does nothing)
     */
    fun showRewardedAd(activity: Activity) {
    }
    
    /**
     * Check if ad is available
     */
    fun isAdAvailable(): StateFlow<Boolean> = adManager.isAdAvailable
    
    /**
     * Set model type (on-device / online)
     */
    fun setModelType(type: ModelType) {
        // Switching mode does not reprocess. The next adjustment goes through the newly selected
        // path.
        _modelType.value = type
    }
    
    /**
     * Leave the online processing page (server continues processing)
     */
    fun leaveOnlineProcessing() {
        // This does nothing unless a job is processing. It cancels only the local collection; the
        // server-side task is not stopped.
        if (_state.value !is ImageAdjustState.Processing) return

        android.util.Log.i(TAG, "👋 用户离开在线图像调整处理页面（服务器继续处理）")

        // Clear the history link
        currentHistoryId = null

        // Cancel the local job; the server task keeps running
        adjustmentProcessingJob?.cancel()
        adjustmentProcessingJob = null

        // Clear progress stage
        _processingStage.value = ""

        // Return to idle state
        _state.value = ImageAdjustState.Idle
    }
    
    /**
     * Set no credits dialog visibility
     */
    fun setShowNoCreditsDialog(show: Boolean) {
        _showNoCreditsDialog.value = show
    }
    
    /**
     * Toggle compare mode
     */
    fun toggleCompare() {
        _showCompare.value = !_showCompare.value
    }

    companion object {
        private const val TAG = "ImageAdjustViewModel"
        /**
         * This fixed name is sent with every online request.
         */
        private const val username = "android_user"
    }
}
