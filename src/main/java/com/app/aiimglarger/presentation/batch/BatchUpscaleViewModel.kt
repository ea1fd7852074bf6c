/*
 * Holds a list of picked images, upscales the runnable ones one after another in a background job,
 * and exposes the list, progress, stage text and busy flags as StateFlows for the UI.
 * startBatchProcessing walks a snapshot of the list and creates one NCNNImageProcessor for the
 * run, re-initializing it only when the scale changes. It hands each item to processImage, which
 * loads, resizes, enlarges, caps the output size, writes a JPEG into cacheDir/batch_results and
 * stores that file's Uri on the item. Every item change is an atomic _imageItems.update that
 * copies the item with the matching id. Saving to the gallery is a later step that reads those
 * Uris, and cancelProcessing, cancelForBackground and onCleared stop both the processor and the
 * job.
 */
package com.app.aiimglarger.presentation.batch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus
import com.app.aiimglarger.data.model.ImageSize
import com.app.aiimglarger.services.NCNNImageProcessor
import com.app.aiimglarger.util.ImageSaveHelper
import com.app.aiimglarger.utils.ImageResizer
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The application context is used for contentResolver reads, cacheDir and creating processors.
 * imageSaveHelper is used only by the two gallery-save methods, and purchaseManager only feeds
 * hasPurchase.
 */
@HiltViewModel
class BatchUpscaleViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val imageSaveHelper: ImageSaveHelper,
    private val purchaseManager: PurchaseManager
) : ViewModel() {



    /**
     * The running batch's processor, kept here so the cancel methods, which run outside the job,
     * can call cancel() on it. The job's finally clears it only while it still points to that
     * job's own processor.
     */
    private var currentProcessor: NCNNImageProcessor? = null
    /**
     * Eagerly starts collecting when the ViewModel is created, so the value is current before any
     * screen subscribes. It reads false until the first emission arrives.
     */
    val hasPurchase = purchaseManager.hasPurchase.stateIn(
        viewModelScope, SharingStarted.Eagerly, false)
    /**
     * The list is never mutated in place. Each change builds a new list of copied items, so
     * collectors see every change.
     */
    private val _imageItems = MutableStateFlow<List<BatchImageItem>>(emptyList())
    val imageItems: StateFlow<List<BatchImageItem>> = _imageItems.asStateFlow()

    /**
     * A buffer of one lets tryEmit in the job's catch hand off a message without suspending. With
     * no replay, a message sent while nobody collects is lost.
     */
    private val _errorEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val errorEvent: SharedFlow<String> = _errorEvent.asSharedFlow()
    /**
     * True from startBatchProcessing until the loop ends, fails or is cancelled. It also serves as
     * the guard against starting a second run.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * True only while cancelProcessing waits for the job to finish.
     */
    private val _isStopping = MutableStateFlow(false)
    val isStopping: StateFlow<Boolean> = _isStopping.asStateFlow()

    /**
     * Guards saveAllCompleted against overlapping runs and is reset in its finally.
     */
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * The position in the run's list snapshot of the item now being processed. It is not a count
     * of finished items.
     */
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    /**
     * Progress of the current item from 0 to 1: 0.1 after loading, 0.2 to 0.9 during enlargement,
     * 0.9 after it, and 1 when done.
     */
    private val _currentProgress = MutableStateFlow(0f)
    val currentProgress: StateFlow<Float> = _currentProgress.asStateFlow()

    /**
     * Human-readable step name. It is empty when nothing is running.
     */
    private val _currentStage = MutableStateFlow("")
    val currentStage: StateFlow<String> = _currentStage.asStateFlow()

    companion object {
        private const val TAG = "BatchUpscaleViewModel"
        private const val MAX_INPUT_SIZE = 4096   // Max input image size to prevent OOM
        // Results wider or taller than this many pixels are scaled down before JPEG encoding.
        private const val MAX_OUTPUT_SIZE = 16000 // Max output image size
    }

    /**
     * The launched batch job. It is not cleared when the job finishes, and cancelling a finished
     * job has no effect.
     */
    private var processingJob: Job? = null
    // Batch processing coroutine

    // 进度更新节流：最小更新间隔 100ms
    private var lastProgressUpdateTime = 0L
    /**
     * Minimum gap in ms between throttled progress writes. lastProgressUpdateTime above is shared
     * across items, so the gap also spans item boundaries.
     */
    private val progressUpdateInterval = 100L

    /**
     * Reads only the header on the IO dispatcher. Returns 0x0 when the stream cannot be opened or
     * anything throws, so one bad Uri does not stop a whole add.
     */
    private suspend fun getImageSize(uri: Uri): ImageSize {
        return withContext(Dispatchers.IO) {
            try {
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val options = android.graphics.BitmapFactory.Options().apply {
                        // With inJustDecodeBounds set, decodeStream allocates no pixels and only
                        // fills outWidth and outHeight.
                        inJustDecodeBounds = true
                    }
                    android.graphics.BitmapFactory.decodeStream(inputStream, null, options)
                    ImageSize(width = options.outWidth, height = options.outHeight)
                } ?: ImageSize(0, 0)
            } catch (e: Exception) {
                e.printStackTrace()
                ImageSize(0, 0)
            }
        }
    }

    /**
     * Decodes the full image on IO. It returns null when the stream cannot be opened, when
     * decoding yields nothing, or on any Throwable including OutOfMemoryError.
     */
    private suspend fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so that stopping the job is not turned into a silent null
            // result.
            if (e is CancellationException) throw e
            Log.e(TAG, "loadBitmap failed", e)
            null
        }
    }

    /**
     * Runs one item through load, resize, enlarge, cap, temp save and status update. Apart from
     * cancellation it never throws. Every failure path sets the item to FAILED with a message,
     * progress 0 and no outputUri.
     */
    private suspend fun processImage(
        item: BatchImageItem,
        processor: NCNNImageProcessor
    ) {
        try {
            Log.d(TAG, "processImage: Starting for item ${item.id}")
            // Update initial status
            updateItemStatus(item.id, BatchStatus.PROCESSING, 0f)
            _currentStage.value = "Loading image..."
        
            // Load image
            val originalBitmap = loadBitmap(item.originalImageUri)
            // A null here means nothing was allocated, so there is nothing to recycle before
            // returning.
            if (originalBitmap == null) {
                Log.e(TAG, "processImage: Failed to load bitmap")
                updateItemStatus(item.id, BatchStatus.FAILED, 0f, "Failed to load image")
                return
            }
            
             // Resize if image is too large to prevent OOM
             _currentStage.value = "Preparing..."
             // resizeForProcessing may return the same bitmap or a new one. The original is
             // recycled only when a new one came back, so the bitmap passed on stays valid.
             val inputBitmap = ImageResizer.resizeForProcessing(originalBitmap, item.scale)
             if (inputBitmap != originalBitmap) {
                 originalBitmap.recycle()
             }
             
             _currentProgress.value = 0.1f
        
            // Process image with real-time progress
            Log.d(TAG, "processImage: About to call enlargeImage with scale=${item.scale}")
            _currentStage.value = "Processing..."
            // enlargeImage returns a Result read with getOrNull below. The progress callback maps
            // tile counts into the 0.2 to 0.9 band of _currentProgress.
            var resultBitmap = processor.enlargeImage(
                inputBitmap = inputBitmap,
                scale = item.scale,
                tileSize = 256,
                onProgress = { current, total ->
                    val currentTime = System.currentTimeMillis()
                    // Map NCNN progress (20% - 90%)
                    val value = 0.2f + (current.toFloat() / total) * 0.7f
                    val percent = (value * 100).toInt()
                    val lastPercentCached = (_currentProgress.value * 100).toInt()

                    // 节流：每 100ms 或进度整 10 的倍数才更新（减少 StateFlow 写入）
                    if (currentTime - lastProgressUpdateTime >= progressUpdateInterval ||
                        percent / 10 > lastPercentCached / 10 || percent >= 89) {
                        // Reached when 100 ms have passed, when the tens digit of the percent
                        // rises, or from 89% on, so the last tiles always show. For example, 5 of
                        // 10 tiles gives 0.2 + 0.5 × 0.7 = 0.55, which is 55%. If the stored value
                        // was 0.48 (48%), then 5 > 4 lets it through at once.
                        _currentProgress.value = value
                        // The item's own progress is written together with the global value, so
                        // the list row and the header agree.
                        updateItemProgress(item.id, value)
                        lastProgressUpdateTime = currentTime
                    }
                }
            )
            Log.d(TAG, "processImage: enlargeImage returned, result=${resultBitmap.getOrNull() != null}")
        
            // A failed Result and a bitmap with zero width or height both count as failure.
            val successfulResult = resultBitmap.getOrNull()
            if (successfulResult == null || successfulResult.width == 0 || successfulResult.height == 0) {
                // Nothing else uses the input after a failure, so it is freed before returning.
                if (!inputBitmap.isRecycled) {
                    inputBitmap.recycle()
                }
                updateItemStatus(item.id, BatchStatus.FAILED, 0f, "Processing failed")
                return
            }
        
             _currentProgress.value = 0.9f
             
             // Resize output if too large to prevent OOM / crash on encode/decode
             val finalBitmap: Bitmap
             // Example: a 5000x3000 input at 4x gives 20000x12000. That exceeds 16000, so it is
             // scaled to 16000x9600 before saving.
             if (successfulResult.width > MAX_OUTPUT_SIZE || successfulResult.height > MAX_OUTPUT_SIZE) {
                 _currentStage.value = "Resizing output..."
                 finalBitmap = resizeBitmapToFit(successfulResult, MAX_OUTPUT_SIZE)
                 if (successfulResult != inputBitmap) successfulResult.recycle()
             } else {
                 // A result within the cap is saved as is.
                 finalBitmap = successfulResult
             }
             
             _currentStage.value = "Saving..."
             // Save result to temp file; only Uri is retained, reducing memory/heap pressure
             val savedUri = withContext(Dispatchers.IO) { saveTempFile(item, finalBitmap) }
             // Only the Uri is kept, so the pixels are freed right after encoding. The identity
             // check avoids freeing the input here when enlargement handed back the same object.
             if (finalBitmap !== inputBitmap) {
                 finalBitmap.recycle()
             }
             
             if (savedUri != null) {
                 // A COMPLETED item carries the temp file's Uri, which the save methods later
                 // read.
                 updateItemStatus(item.id, BatchStatus.COMPLETED, 1f, outputUri = savedUri)
             } else {
                 updateItemStatus(item.id, BatchStatus.FAILED, 0f, "Failed to save temp file")
             }
             
        
            // Recycle bitmaps
            if (inputBitmap != successfulResult && !inputBitmap.isRecycled) {
                inputBitmap.recycle()
            }
        
            _currentProgress.value = 1f
        } catch (e: Throwable) {
            // Cancellation is rethrown so the batch loop stops. Any other Throwable marks the item
            // FAILED, and its message may be null.
            if (e is CancellationException) throw e
            Log.e(TAG, "processImage failed", e)
            updateItemStatus(item.id, BatchStatus.FAILED, 0f, e.message)
        }
    }

    /** Resize bitmap so that neither dimension exceeds maxSize. */
    private fun resizeBitmapToFit(bitmap: Bitmap, maxSize: Int): Bitmap {
        // Returns the argument untouched when both sides already fit.
        val w = bitmap.width
        val h = bitmap.height
        if (w <= maxSize && h <= maxSize) return bitmap
        // The tighter of the two ratios keeps the aspect ratio, and toInt truncates. For
        // 20000x12000 with max 16000, min(0.8, 1.333) = 0.8, giving 16000x9600.
        val scale = kotlin.math.min(maxSize.toFloat() / w, maxSize.toFloat() / h)
        val newW = (w * scale).toInt()
        val newH = (h * scale).toInt()
        val resized = Bitmap.createScaledBitmap(bitmap, newW, newH, true)
        // The source is recycled whenever a new bitmap was made, so callers must not use the
        // argument afterwards.
        if (resized != bitmap) bitmap.recycle()
        return resized
    }

    /**
     * Changes only progress. An id that is no longer in the list, such as a deleted item, is a
     * no-op.
     */
    private fun updateItemProgress(itemId: String, progress: Float) {
        _imageItems.update { items -> items.map { item ->
            if (item.id == itemId) {
                item.copy(progress = progress)
            } else {
                item
            }
        } }
    }

    /** 更新单个 item 的已保存状态 */
    private fun updateItemSavedState(itemId: String, isSaved: Boolean, isSaving: Boolean = false) {
        // isSaving defaults to false, so marking an item saved also ends its in-progress flag.
        _imageItems.update { items -> items.map { item ->
            if (item.id == itemId) {
                item.copy(isSaved = isSaved, isSaving = isSaving)
            } else {
                item
            }
        } }
    }
    
    /** 更新单个 item 的保存中状态 */
    private fun updateItemSavingState(itemId: String, isSaving: Boolean) {
        // Changes only isSaving and leaves isSaved as it was.
        _imageItems.update { items -> items.map { item ->
            if (item.id == itemId) {
                item.copy(isSaving = isSaving)
            } else {
                item
            }
        } }
    }

    /**
     * Replaces status, progress, errorMessage and outputUri together. Omitted arguments become
     * null, so any call without outputUri clears a previous result Uri.
     */
    private fun updateItemStatus(
        itemId: String,
        status: BatchStatus,
        progress: Float,
        errorMessage: String? = null,
        outputUri: Uri? = null
    ) {
        _imageItems.update { items -> items.map { item ->
            if (item.id == itemId) {
                item.copy(
                    status = status,
                    progress = progress,
                    errorMessage = errorMessage,
                    outputUri = outputUri
                )
            } else {
                item
            }
        } }
    }

    /**
     * Returns -1 when ten items already exist, otherwise the number of Uris accepted. For example,
     * with 7 present and 5 passed, 3 are taken and 3 is returned. The items appear asynchronously
     * after this returns.
     */
    fun addImages(uris: List<Uri>): Int {
        val currentSize = _imageItems.value.size
        if (currentSize >= 10) {
            Log.d(TAG, "Cannot add more images: already at limit 10")
            return -1
        }
        
        val remainingSlots = 10 - currentSize
        val urisToAdd = uris.take(remainingSlots)
        
        viewModelScope.launch {
            // Sizes are read one by one on IO before the update. The update lambda therefore does
            // no I/O, which matters because update may run it more than once on contention.
            val imageSizes = urisToAdd.map { getImageSize(it) }
            // The items are numbered from the list as it is when they are appended, in one atomic
            // step, so another call or a status change in the meantime is kept.
            _imageItems.update { existingItems ->
                val startIndex = existingItems.size
            
                val newItems = urisToAdd.mapIndexed { index, uri ->
                    val imageSize = imageSizes[index]
                    val globalIndex = startIndex + index
                    // Ids combine the list position with the current time. With 2 existing items,
                    // the new ones are named "Image 3", "Image 4" and so on, all at scale 4 and
                    // PENDING.
                    BatchImageItem(
                        id = "${globalIndex}-${System.currentTimeMillis()}",
                        originalImageUri = uri,
                        name = "Image ${globalIndex + 1}",
                        originalSize = imageSize,
                        status = BatchStatus.PENDING,
                        scale = 4,
                        progress = 0f
                    )
                }
            
                // Append to existing items
                existingItems + newItems
            }
            
            Log.d(TAG, "Added ${urisToAdd.size} images, total: ${_imageItems.value.size}")
        }
        
        return urisToAdd.size
    }

    /**
     * Non-suspending version of cancelProcessing. It does not wait for the job, so the job's
     * finally, which releases the processor, may still be running when this returns. PROCESSING
     * items become CANCELLED, which the next start treats as runnable.
     */
    fun cancelForBackground() {
        currentProcessor?.cancel()
        processingJob?.cancel()
        currentProcessor = null

        _imageItems.update { items -> items.map { item ->
            if (item.status == BatchStatus.PROCESSING) {
                item.copy(status = BatchStatus.CANCELLED)
            } else {
                item
            }
        } }

        _isProcessing.value = false
        _currentProgress.value = 0f
        _currentStage.value = ""
    }
    /**
     * The flags are reset only after cancelAndJoin returns, by which point the job's finally has
     * released its processor. isStopping covers that wait.
     */
    fun cancelProcessing() {
        viewModelScope.launch {
            _isStopping.value = true
            // The processor is cancelled before the job so the work inside enlargeImage is asked
            // to stop as well. Job cancellation alone takes effect only where the job checks for
            // it.
            currentProcessor?.cancel()
            processingJob?.cancelAndJoin()
            currentProcessor = null
            
            // Only items caught mid-run change, and CANCELLED items are picked up again by the
            // next start.
            _imageItems.update { items -> items.map { item ->
                if (item.status == BatchStatus.PROCESSING) {
                    item.copy(status = BatchStatus.CANCELLED)
                } else {
                    item
                }
            } }
            
            _isProcessing.value = false
            _currentProgress.value = 0f
            _currentStage.value = ""
            _isStopping.value = false
        }
    }

    /** Clear temp files and in-memory list. */
    fun clearAll() {
        // Deletes the whole results folder and recreates it empty. A failure here is only logged
        // and the list is still cleared, so no kept Uri points into the removed folder.
        try {
            val batchDir = File(context.cacheDir, "batch_results")
            if (batchDir.exists()) {
                batchDir.deleteRecursively()
                Log.d(TAG, "Cleared batch directory: ${batchDir.absolutePath}")
            }
            batchDir.mkdirs()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear batch directory: ${e.message}")
        }
        _imageItems.value = emptyList()
    }

    fun deleteImage(itemId: String) {
        // Only the list entry goes; its temp file stays until clearAll. If the removed item is
        // being processed, later updates for its id find nothing and change nothing.
        _imageItems.update { items -> items.filter { it.id != itemId } }
    }

    fun loadImages(uris: List<Uri>) {
        // Replaces the whole list rather than appending, with no ten-item limit. Sizes are read
        // one after another, and ids and names restart at 0 and "Image 1".
        viewModelScope.launch {
            _imageItems.value = uris.mapIndexed { index, uri ->
                BatchImageItem(
                    id = "${index}-${System.currentTimeMillis()}",
                    originalImageUri = uri,
                    name = "Image ${index + 1}",
                    originalSize = getImageSize(uri),
                    status = BatchStatus.PENDING,
                    scale = 4,
                    progress = 0f
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The processor and job are stopped explicitly as well; the framework cancels
        // viewModelScope itself when the ViewModel is cleared.
        currentProcessor?.cancel()
        processingJob?.cancel()
        currentProcessor = null
    }

    /**
     * Saves every COMPLETED item that has an outputUri, counting already-saved ones as successes
     * without saving them again. For example, 3 completed, 1 already saved and 1 failing reports
     * (2, 1). onResult runs in viewModelScope, and (0, 0) means nothing was completed.
     */
    fun saveAllCompleted(onResult: (success: Int, failed: Int) -> Unit) {
        // Prevent duplicate saves with _isSaving flag
        if (_isSaving.value) {
            Log.d(TAG, "Already saving, ignoring duplicate click")
            return
        }
        
        viewModelScope.launch {
            try {
                _isSaving.value = true
                _currentStage.value = "Saving to gallery..."
                // A snapshot is taken here, so items completed later in this run are not included.
                val completedItems = _imageItems.value.filter { 
                    it.status == BatchStatus.COMPLETED && it.outputUri != null 
                }
                if (completedItems.isEmpty()) {
                    onResult(0, 0)
                    return@launch
                }
                
                Log.d(TAG, "Saving ${completedItems.size} completed images to gallery")
                var success = 0
                var failed = 0
                completedItems.forEachIndexed { index, item ->
                    val imageIndex = index + 1
                    
                    // Already-saved items count as successes so the totals describe every
                    // completed item.
                    if (item.isSaved) {
                        Log.d(TAG, "Image $imageIndex already saved, skipping")
                        success++
                        return@forEachIndexed
                    }
                    
                    try {
                        _currentStage.value = "Saving $imageIndex/${completedItems.size}..."
                        Log.d(TAG, "Saving image ${imageIndex}/${completedItems.size}")
                        
                        val timestamp = System.currentTimeMillis()
                        val fileName = "Batch_${item.scale}x_${timestamp}.jpg"
                        // The file name combines scale and time, for example
                        // Batch_4x_<millis>.jpg.
                        val result = imageSaveHelper.saveUriToGallery(item.outputUri!!, fileName)
                        
                        if (result.isSuccess) {
                            success++
                            updateItemSavedState(item.id, isSaved = true, isSaving = false)
                            Log.d(TAG, "Image $imageIndex saved successfully")
                        } else {
                            // A failed save leaves isSaved false, so a later call tries that item
                            // again.
                            failed++
                            Log.e(TAG, "Image $imageIndex save failed: ${result.exceptionOrNull()?.message}")
                        }
                        
                        // Small delay between saves
                        if (index < completedItems.size - 1) {
                            // The 50 ms pause comes between saves only, not after the last one.
                            delay(50)
                        }
                        
                    } catch (e: Exception) {
                        e.printStackTrace()
                        failed++
                        Log.e(TAG, "Image $imageIndex exception: ${e.message}")
                    }
                }
                
                Log.d(TAG, "Save completed: $success success, $failed failed")
                onResult(success, failed)
            } finally {
                _isSaving.value = false
                _currentStage.value = ""
            }
        }
    }

    // Save single image, update item state only
    fun saveImage(itemId: String, onResult: (success: Boolean) -> Unit) {
        // Reports false for a missing, unfinished or currently saving item, and true at once for
        // one already saved. When a save does run, isSaving is set first and cleared on every
        // path.
        viewModelScope.launch {
            try {
                val item = _imageItems.value.find { it.id == itemId }
                // A missing item makes item?.status null, which differs from COMPLETED, so it
                // returns false. Past this check item is known to be non-null.
                if (item?.status != BatchStatus.COMPLETED || item.outputUri == null) {
                    onResult(false)
                    return@launch
                }

                // Prevent duplicate saves if already saving or saved
                if (item.isSaving) {
                    Log.d(TAG, "Image is being saved: $itemId")
                    onResult(false)
                    return@launch
                }
                if (item.isSaved) {
                    Log.d(TAG, "Image already saved: $itemId")
                    onResult(true)
                    return@launch
                }

                // Setting isSaving before the save makes a second call during it stop at the
                // isSaving check above.
                updateItemSavingState(itemId, isSaving = true)
                val timestamp = System.currentTimeMillis()
                val fileName = "Batch_${item.scale}x_${timestamp}.jpg"
                val result = imageSaveHelper.saveUriToGallery(item.outputUri!!, fileName)

                if (result.isSuccess) {
                    updateItemSavedState(itemId, isSaved = true, isSaving = false)
                    Log.d(TAG, "Image saved successfully: $itemId")
                    onResult(true)
                } else {
                    updateItemSavingState(itemId, isSaving = false)
                    Log.e(TAG, "Image save failed: ${result.exceptionOrNull()?.message}")
                    onResult(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                updateItemSavingState(itemId, isSaving = false)
                onResult(false)
            }
        }
    }

    fun startBatchProcessing() {
        // Stops a second concurrent run; the flag is set before the job is launched, so a second
        // call made before it starts is refused too.
        if (_isProcessing.value) return
        _isProcessing.value = true

        try {
            Log.d(TAG, "Starting batch processing for ${_imageItems.value.size} images")

            // The run executes on NCNNImageProcessor.processingDispatcher rather than the main
            // thread.
            processingJob = viewModelScope.launch(NCNNImageProcessor.processingDispatcher) {
                // The processor is created on the first runnable item only, so a run with nothing
                // to do creates none.
                var processor: NCNNImageProcessor? = null
                try {
                    _isProcessing.value = true
                    _currentIndex.value = 0

                    // Snapshot of the list: items added or edited after the start are not seen by
                    // this run. Status writes still go by id into the live list.
                    val items = _imageItems.value
                    Log.d(TAG, "Processing ${items.size} items")

                    var lastScale: Int? = null
                    for ((index, item) in items.withIndex()) {
                        Log.d(TAG, "Item $index: status=${item.status}")
                        // Only PENDING, FAILED and CANCELLED items run, so COMPLETED items are
                        // skipped and a restart continues where a stop left off.
                        if (item.status != BatchStatus.PENDING &&
                            item.status != BatchStatus.FAILED &&
                            item.status != BatchStatus.CANCELLED) {
                            continue
                        }

                        _currentIndex.value = index

                        if (processor == null) {
                            processor = NCNNImageProcessor(context)
                            currentProcessor = processor
                        }

                        // The model is loaded again only when the scale differs from the last
                        // successful load. For scales 4, 4, 2 that means two loads.
                        if (lastScale != item.scale) {
                            _currentStage.value = "Loading model..."
                            val initialized = processor.initialize(item.scale, useVulkan = true)
                            if (!initialized) {
                                updateItemStatus(
                                    item.id,
                                    BatchStatus.FAILED,
                                    0f,
                                    "Failed to initialize"
                                )
                                // lastScale is not updated after a failed load, so the next item
                                // with that scale tries to load again.
                                continue
                            }
                            lastScale = item.scale
                        }

                        Log.d(TAG, "Processing item $index")
                        processImage(item, processor)
                    }

                    // Normal end of the loop resets the visible state.
                    _isProcessing.value = false
                    _currentProgress.value = 0f
                    _currentStage.value = ""
                    Log.d(TAG, "Batch processing completed")
                } catch (e: Throwable) {
                    // On cancellation the flags are left for the cancel methods to reset.
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Error in batch processing launch", e)
                    _isProcessing.value = false
                    _currentProgress.value = 0f
                    _currentStage.value = ""
                    // The message reaches the UI only if something is collecting errorEvent at
                    // that moment.
                    _errorEvent.tryEmit("Batch processing failed, please try again")
                } finally {
                    // Runs on success, failure and cancellation alike, so the processor is
                    // released in every case.
                    processor?.release()
                    // A newer run may already hold its own processor here.
                    if (currentProcessor === processor) currentProcessor = null
                }
            }
        } catch (e: Throwable) {
            // This covers only failures in launching the job. Errors inside the job are handled by
            // its own catch.
            if (e is CancellationException) throw e
            Log.e(TAG, "Error starting batch processing", e)
        }
    }

    /**
     * Changing the scale of a COMPLETED item sets it back to PENDING (and unsaved), so the next start
     * runs it at the new scale; its old output stays until then.
     */
    fun updateScale(itemId: String, newScale: Int) {
        // Other statuses keep their status and only change scale. Setting the same scale on a
        // COMPLETED item leaves it as it was.
        _imageItems.update { items -> items.map { item ->
            if (item.id == itemId) {
                // Allow editing scale for any status
                if (item.status == BatchStatus.COMPLETED && item.scale != newScale) {
                    item.copy(scale = newScale, status = BatchStatus.PENDING, isSaved = false)
                } else item.copy(scale = newScale)
            } else {
                item
            }
        } }
    }

    /** Writes a result to cacheDir/batch_results; only its Uri is kept in the item. */
    private fun saveTempFile(item: BatchImageItem, finalBitmap: Bitmap): Uri? {
        // Runs on IO from processImage. The name combines the item id and the time, so a re-run
        // writes a new file instead of overwriting the old one.
        return try {
            val tempDir = File(context.cacheDir, "batch_results")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }

            val outputFile = File(tempDir, "batch_${item.id}_${System.currentTimeMillis()}.jpg")
            // JPEG at quality 95. The stream is closed by use even if compress throws.
            FileOutputStream(outputFile).use { fos ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
            }

            Uri.fromFile(outputFile)
        } catch (e: Exception) {
            // Any exception yields null, which processImage records as "Failed to save temp file".
            Log.e("BatchUpscaleViewModel", "Failed to save temp file", e)
            null
        }
    }
}
