/*
 * Shows one history record and follows its remote job until it ends, then offers a before/after
 * comparison and a save to the shared gallery. Loading starts in init: the record from the
 * repository seeds the status and result-URL flows, and a WAITING or PROCESSING record starts a
 * polling coroutine. That coroutine writes each remote answer to both the flows and the
 * repository. Comparison bitmaps load only on request, and onCleared recycles them and cancels
 * polling. Saving checks credits, streams the result into MediaStore and takes a credit only after
 * the file is complete.
 */
package com.app.aiimglarger.presentation.history

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService
import com.app.aiimglarger.data.repository.HistoryRepository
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

/**
 * Hilt supplies the SavedStateHandle holding the "recordId" navigation argument, plus the
 * repositories, network service, billing managers and application context.
 */
@HiltViewModel
class HistoryDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val historyRepository: HistoryRepository,
    private val photoAIService: PhotoAIService,
    private val creditsManager: CreditsManager,
    private val purchaseManager: PurchaseManager,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "HistoryDetailVM"
    }

    /**
     * Holds the single polling coroutine, so startPollingIfNeeded can skip starting a second one
     * and onCleared can cancel it.
     */
    private var pollingJob: Job? = null

    /**
     * Idle is the resting state. saveImage moves it to Saving, then to Success or Error, or
     * straight to NoCredits. clearSaveState returns it to Idle after the UI has reacted.
     */
    enum class SaveState { Idle, Saving, Success, NoCredits, Error }

    /**
     * Falls back to an empty string when the argument is missing, so the lookup in loadRecord
     * still runs with that key.
     */
    val recordId: String = savedStateHandle["recordId"] ?: ""

    private val _record = MutableStateFlow<HistoryRecord?>(null)
    val record: StateFlow<HistoryRecord?> = _record.asStateFlow()

    /**
     * Starts as WAITING until the stored record or a poll result replaces it.
     */
    private val _currentStatus = MutableStateFlow(ProcessingStatus.WAITING)
    val currentStatus: StateFlow<ProcessingStatus> = _currentStatus.asStateFlow()

    private val _currentResultUrl = MutableStateFlow<String?>(null)
    val currentResultUrl: StateFlow<String?> = _currentResultUrl.asStateFlow()

    private val _isPolling = MutableStateFlow(false)
    val isPolling: StateFlow<Boolean> = _isPolling.asStateFlow()

    /**
     * Takes only the fixed values 0, 0.1 and 0.35 set by the polling loop, not a measured fraction
     * of the work.
     */
    private val _pollingProgress = MutableStateFlow(0f)
    val pollingProgress: StateFlow<Float> = _pollingProgress.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _saveState = MutableStateFlow(SaveState.Idle)
    val saveState: StateFlow<SaveState> = _saveState.asStateFlow()

    // 对比加载时的原图和结果图 Bitmap
    private val _compareBitmaps = MutableStateFlow<Pair<Bitmap, Bitmap>?>(null)
    val compareBitmaps: StateFlow<Pair<Bitmap, Bitmap>?> = _compareBitmaps.asStateFlow()

    // 真实像素尺寸（原图w/h, 结果图w/h）
    private val _compareRealSizes = MutableStateFlow<Pair<Pair<Int,Int>, Pair<Int,Int>>?>(null)
    val compareRealSizes: StateFlow<Pair<Pair<Int,Int>, Pair<Int,Int>>?> = _compareRealSizes.asStateFlow()

    private val _isLoadingCompare = MutableStateFlow(false)
    val isLoadingCompare: StateFlow<Boolean> = _isLoadingCompare.asStateFlow()

    init {
        loadRecord()
    }

    /**
     * If the repository returns null, every flow keeps its initial value and no polling starts.
     */
    private fun loadRecord() {
        viewModelScope.launch {
            val record = historyRepository.getRecordById(recordId)
            if (record != null) {
                _record.value = record
                _currentStatus.value = record.status
                _currentResultUrl.value = record.resultUrl
                // The seeded values from the stored record are shown before the first remote
                // check, which happens at least three seconds later.
                startPollingIfNeeded(record)
            }
        }
    }

    private fun startPollingIfNeeded(record: HistoryRecord) {
        // SUCCESS, FAILED, CANCELLED and any other stored status are final here, so no network
        // call is made for them.
        if (record.status == ProcessingStatus.WAITING || record.status == ProcessingStatus.PROCESSING) {
            // Guards against a second concurrent loop for the same record while the first is still
            // running.
            if (pollingJob?.isActive == true) return

            // Converts the record type into the integer passed to checkStatusOnce. Several types
            // share a value, and types without an explicit branch pass their serialNumber.
            val typeInt = when (record.type) {
                PhotoAIType.ENLARGER -> 0
                PhotoAIType.ENHANCE -> 1
                PhotoAIType.BATCH_UPSCALE -> 0
                PhotoAIType.UPSCALE -> 0
                PhotoAIType.SHARPEN -> 1
                PhotoAIType.FILTER -> 1
                PhotoAIType.RETOUCH -> 3
                else -> record.type.serialNumber
            }

            pollingJob = viewModelScope.launch {
                try {
                    _isPolling.value = true
                    _pollingProgress.value = 0f
                    Log.d(TAG, "▶️ 开始轮询: code=${record.code}")

                    // The deadline is measured from loop start. It is checked before each
                    // three-second wait, so at most about 100 checks happen before the loop gives
                    // up.
                    val startTime = System.currentTimeMillis()
                    val maxPollingDuration = 300_000L // 5 分钟超时

                    while (true) {
                        if (System.currentTimeMillis() - startTime >= maxPollingDuration) {
                            // On timeout only the polling flag is cleared. The status flow and the
                            // stored record keep their last value.
                            _isPolling.value = false
                            Log.w(TAG, "⏰ 轮询 5 分钟超时")
                            break
                        }

                        delay(3000)

                        // Each check sends the record's code, the mapped type and scaleRadio, and
                        // gets back a status string with a possibly null result URL.
                        val (remoteStatus, resultUrl) = photoAIService.checkStatusOnce(record.code, typeInt, record.scaleRadio)
                        Log.d(TAG, "  轮询结果: status=$remoteStatus, url=$resultUrl")

                        // A status string not listed here matches no branch, so the loop simply
                        // waits and polls again.
                        when (remoteStatus) {
                            "success" -> {
                                _currentStatus.value = ProcessingStatus.SUCCESS
                                _currentResultUrl.value = resultUrl
                                // The repository is updated together with the flows, so the
                                // history list sees the final result without polling itself.
                                historyRepository.updateStatus(record.id, ProcessingStatus.SUCCESS, resultUrl)
                                _isPolling.value = false
                                _pollingProgress.value = 0f
                                Log.d(TAG, "✅ 轮询成功: url=$resultUrl")
                                break
                            }
                            "failed" -> {
                                _currentStatus.value = ProcessingStatus.FAILED
                                historyRepository.updateStatus(record.id, ProcessingStatus.FAILED)
                                _isPolling.value = false
                                Log.d(TAG, "❌ 轮询失败")
                                break
                            }
                            "waiting" -> {
                                _currentStatus.value = ProcessingStatus.WAITING
                                _pollingProgress.value = 0.1f
                            }
                            "processing" -> {
                                _currentStatus.value = ProcessingStatus.PROCESSING
                                _pollingProgress.value = 0.35f
                            }
                            "removed", "timeout" -> {
                                // A job the server reports as removed or timed out is stored as
                                // CANCELLED, which stops any future polling for this record.
                                _currentStatus.value = ProcessingStatus.CANCELLED
                                historyRepository.updateStatus(record.id, ProcessingStatus.CANCELLED)
                                _isPolling.value = false
                                Log.d(TAG, "🗑️ 任务已删除/超时")
                                break
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation from onCleared lands here. Only the flag is reset, and no error
                    // message is shown.
                    _isPolling.value = false
                    Log.d(TAG, "🛑 轮询已取消")
                } catch (e: Exception) {
                    _isPolling.value = false
                    _errorMessage.value = e.message ?: "Failed to check status"
                    Log.e(TAG, "轮询异常", e)
                }
            }
        }
    }

    fun clearCompare() {
        _compareBitmaps.value = null
        _compareRealSizes.value = null
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun clearSaveState() {
        _saveState.value = SaveState.Idle
    }

    /**
     * 按需加载对比图像到 Bitmap
     * HTTP 下载必须在 Dispatchers.IO 上执行
     */
    fun loadCompareImages(originalPath: String, resultUrl: String) {
        // Ignores repeat calls while a load is marked in progress. The flag is set inside the IO
        // coroutine.
        if (_isLoadingCompare.value) return

        // 获取记录的原始尺寸
        val recordOrig = _record.value?.let {
            if (it.originalWidth > 0 && it.originalHeight > 0)
                Pair(it.originalWidth, it.originalHeight)
            else null
        }

        viewModelScope.launch(Dispatchers.IO) {
            _isLoadingCompare.value = true
            try {
                // 读取原图真实像素尺寸（用 BitmapFactory 两次解码：先 bounds 再缩放）
                val origOptions = BitmapFactory.Options()
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the true size is known before the real decode.
                origOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(originalPath, origOptions)
                val realOrig = Pair(origOptions.outWidth, origOptions.outHeight)
                val origMaxDim = maxOf(origOptions.outWidth, origOptions.outHeight)
                // Caps the decoded size near 2048 px on the long edge. For example, 5000 px gives
                // 5000/2048 = 2.44, truncated to 2, for a roughly 2500 px bitmap. 3000 px gives
                // 1.46, truncated to 1, so the image is decoded at full size.
                val origSampleSize = if (origMaxDim > 2048) (origMaxDim.toFloat() / 2048).toInt().coerceAtLeast(1) else 1
                val originalBitmap = BitmapFactory.decodeFile(originalPath,
                    BitmapFactory.Options().apply { inSampleSize = origSampleSize }
                )

                // 在 IO 线程下载结果图
                val connection = java.net.URL(resultUrl).openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 60000
                // The whole result image is buffered in memory, because the bytes are decoded
                // twice: once for bounds and once for pixels.
                val bytes = try { connection.inputStream.use { it.readBytes() } } finally { connection.disconnect() }

                // 读取结果图真实像素尺寸
                val resultOptions = BitmapFactory.Options()
                resultOptions.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, resultOptions)
                val realResult = Pair(resultOptions.outWidth, resultOptions.outHeight)
                val resMaxDim = maxOf(resultOptions.outWidth, resultOptions.outHeight)
                val resSampleSize = if (resMaxDim > 2048) (resMaxDim.toFloat() / 2048).toInt().coerceAtLeast(1) else 1
                val resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = resSampleSize }
                )

                // 解码完成
                if (originalBitmap != null && resultBitmap != null) {
                    _compareBitmaps.value = Pair(originalBitmap, resultBitmap)
                    // 原图尺寸优先用 record 记录值，兜底用解码值
                    val origReal = recordOrig ?: realOrig
                    _compareRealSizes.value = Pair(
                        origReal,
                        realResult
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation isn't swallowed by the generic handler below.
                throw e
            } catch (e: Exception) {
                // A failed load is only logged. The UI sees isLoadingCompare return to false with
                // no bitmaps.
                Log.e(TAG, "Failed to load compare images: ${e.message}")
            } finally {
                // Runs on success, failure and cancellation, so a later call to loadCompareImages
                // is never blocked.
                _isLoadingCompare.value = false
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling here triggers the CancellationException branch inside the polling loop.
        pollingJob?.cancel()
        // 清理 Bitmap 引用
        _compareBitmaps.value?.let { (orig, result) ->
            if (!orig.isRecycled) orig.recycle()
            if (!result.isRecycled) result.recycle()
        }
        _compareBitmaps.value = null
    }

    fun saveImage(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The credit check comes before any MediaStore row is created, so a user without
                // credits leaves no empty entry.
                if (!purchaseManager.canSave(creditsManager)) {
                    _saveState.value = SaveState.NoCredits
                    return@launch
                }
                _saveState.value = SaveState.Saving
                Log.d(TAG, "⬇️ 开始下载并保存（流拷贝，不解码 Bitmap）: $url")

                // 流拷贝策略
                val contentValues = android.content.ContentValues().apply {
                    // The timestamp in the file name keeps repeated saves of the same URL from
                    // colliding.
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "aienlarge_${System.currentTimeMillis()}.jpg")
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/AIEnlarger")
                    // IS_PENDING = 1 hides the entry from other apps until the bytes are written.
                    // RELATIVE_PATH and IS_PENDING are MediaStore columns available from Android
                    // 10.
                    put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = context.contentResolver.insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
                if (uri == null) {
                    _saveState.value = SaveState.Error
                    return@launch
                }
                try {
                    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                    connection.connectTimeout = 15000
                    connection.readTimeout = 60000
                    try {
                        // Copies the HTTP stream straight into the MediaStore file without
                        // decoding, so the saved JPEG keeps the server's bytes and resolution.
                        context.contentResolver.openOutputStream(uri)?.use { output ->
                            connection.inputStream.use { input ->
                                input.copyTo(output)
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                    // 标记保存完成
                    val doneValues = android.content.ContentValues().apply {
                        put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
                    }
                    // Clearing IS_PENDING publishes the finished file to the gallery.
                    context.contentResolver.update(uri, doneValues, null, null)
                    // The credit is consumed only after the file is written and published, so a
                    // failed download costs nothing.
                    creditsManager.consumeCredit()
                    _saveState.value = SaveState.Success
                    Log.d(TAG, "✅ 保存成功")
                } catch (e: Throwable) {
                    // Any failure after insert, including cancellation, deletes the half-written
                    // entry. The error is then rethrown to the outer handlers.
                    context.contentResolver.delete(uri, null, null)
                    throw e
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown after the cleanup above, so saveState is not set to
                // Error for a cancelled save.
                throw e
            } catch (e: Throwable) {
                Log.e(TAG, "保存失败", e)
                _saveState.value = SaveState.Error
            }
        }
    }

}
