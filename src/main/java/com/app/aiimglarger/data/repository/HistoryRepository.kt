/*
 * Keeps a local history of image-processing jobs, each pairing a server task code with downscaled
 * JPEG copies of the input image in app-private folders and a row written through the DAO.
 * createRecord saves a thumbnail whose longer side is at most 200 px and a copy whose longer side
 * is at most 1024 px, then inserts a PROCESSING row keyed by a random UUID that also names both
 * files. updateStatus and refreshFromServer later move that row's status and result URL forward;
 * refreshFromServer polls the service once per pending record and cancels records older than six
 * hours without asking it. Deletion removes files before rows, and the write and refresh paths run
 * on Dispatchers.IO while the delete methods stay on the caller's dispatcher.
 */
package com.app.aiimglarger.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.app.aiimglarger.data.local.dao.HistoryDao
import com.app.aiimglarger.data.model.HistoryRecord
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.data.model.ProcessingStatus
import com.app.aiimglarger.data.network.PhotoAIService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * 历史记录仓库
 * 负责本地缩略图文件管理 + Room 数据库 + 服务端状态同步
 */
@Singleton
class HistoryRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val historyDao: HistoryDao,
    private val photoAIService: PhotoAIService
) {
    companion object {
        private const val TAG = "HistoryRepository"
        // 本地缩略图存储目录
        private const val THUMBNAIL_DIR = "history_thumbnails"
        /**
         * Limit on the longer side in pixels; bitmaps already within it are saved at their own
         * size.
         */
        private const val THUMBNAIL_SIZE = 200  // 缩略图最大尺寸
        // 本地原图存储目录
        private const val ORIGINAL_DIR = "history_originals"
        private const val ORIGINAL_SIZE = 1024  // 原图最大长边
        // 服务端图片保留时间：6小时
        const val SERVER_IMAGE_TTL_MS = 6 * 60 * 60 * 1000L
    }

    /**
     * Computed on every access, so a folder removed by deleteAllRecords is created again on the
     * next save.
     */
    private val thumbnailDir: File
        get() {
            val dir = File(context.filesDir, THUMBNAIL_DIR)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    private val originalDir: File
        get() {
            val dir = File(context.filesDir, ORIGINAL_DIR)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * 保存原图到本地存储
     * @param bitmap 原图 Bitmap
     * @param uniqueId 唯一标识（用于生成文件名）
     * @return 原图文件绝对路径，失败时返回空字符串
     */
    private suspend fun saveOriginal(bitmap: Bitmap, uniqueId: String): String = withContext(Dispatchers.IO) {
        // Example: a 2048x1536 bitmap gives ratio 0.5 and is written as 1024x768.
        val scaled = scaleOriginal(bitmap)
        val file = File(originalDir, "${uniqueId}_orig.jpg")
        try {
            FileOutputStream(file).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            // On an exception the empty string is returned instead, so createRecord still inserts
            // a row with an empty originalPath, which deleteRecord checks for.
            file.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "保存原图失败: ${e.message}")
            ""
        } finally {
            // Recycles only a newly scaled copy, because the caller's bitmap is reused:
            // createRecord passes it to saveThumbnail first and then here.
            if (scaled != bitmap) scaled.recycle()
        }
    }

    /**
     * 保存缩略图到本地存储
     */
    private suspend fun saveThumbnail(bitmap: Bitmap, uniqueId: String): String = withContext(Dispatchers.IO) {
        // Unlike saveOriginal there is no catch, so a failed thumbnail write throws out of
        // createRecord before any row is inserted.
        val scaled = scaleThumbnail(bitmap)
        val file = File(thumbnailDir, "$uniqueId.jpg")
        try {
            FileOutputStream(file).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            }
        } finally {
            // 只有 scaled 是新 Bitmap 时才回收（原始 bitmap 由调用方控制）
            if (scaled != bitmap) {
                scaled.recycle()
            }
        }
        file.absolutePath
    }

    /**
     * 缩放原图到最大 1024px（长边）
     * 调用方负责回收返回的 Bitmap（如果与传入的不同对象）
     */
    private fun scaleOriginal(bitmap: Bitmap): Bitmap {
        val maxDim = maxOf(bitmap.width, bitmap.height)
        if (maxDim <= ORIGINAL_SIZE) return bitmap
        // Example: 400x300 gives ratio 0.5 and a 200x150 thumbnail; coerceAtLeast(1) keeps a very
        // thin side such as 10 px from reaching 0.
        val ratio = ORIGINAL_SIZE.toFloat() / maxDim
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * 缩放到缩略图尺寸
     * 调用方负责回收返回的 Bitmap（如果与传入的不同对象）
     */
    private fun scaleThumbnail(bitmap: Bitmap): Bitmap {
        val maxDim = maxOf(bitmap.width, bitmap.height)
        if (maxDim <= THUMBNAIL_SIZE) return bitmap
        val ratio = THUMBNAIL_SIZE.toFloat() / maxDim
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * 创建新的历史记录
     * @param thumbnail 缩略图 Bitmap（原始尺寸，将被压缩为缩略图和原图保存）
     * @param code 服务端任务 code
     * @param type 操作类型
     * @param scaleRadio 放大倍数
     * @param originalWidth 原图宽度
     * @param originalHeight 原图高度
     * @return 新创建的记录 ID
     */
    suspend fun createRecord(
        thumbnail: Bitmap,
        code: String,
        type: PhotoAIType,
        scaleRadio: Int? = null,
        originalWidth: Int = 0,
        originalHeight: Int = 0
    ): String = withContext(Dispatchers.IO) {
        // The same id is the row key and the file-name stem, which ties the two files to the row.
        val id = UUID.randomUUID().toString()

        // 保存缩略图
        val thumbnailPath = saveThumbnail(thumbnail, id)

        // 保存原图
        val originalPath = saveOriginal(thumbnail, id)

        val record = HistoryRecord(
            id = id,
            code = code,
            type = type,
            status = ProcessingStatus.PROCESSING,
            thumbnailPath = thumbnailPath,
            originalPath = originalPath,
            scaleRadio = scaleRadio,
            originalWidth = originalWidth,
            originalHeight = originalHeight
        )
        // Runs only after both saves return, so a row never points at a thumbnail path that was
        // not written.
        historyDao.insertRecord(record)
        Log.d(TAG, "创建历史记录: id=$id, code=$code, type=$type")
        id
    }

    /**
     * 更新记录的状态
     * @param id 记录 ID
     * @param status 新状态
     * @param resultUrl 结果 URL（为 null 时保留原值）
     */
    suspend fun updateStatus(id: String, status: ProcessingStatus, resultUrl: String? = null) {
        withContext(Dispatchers.IO) {
            // An unknown id is ignored silently, with no row created.
            val record = historyDao.getRecordById(id) ?: return@withContext
            val updated = record.copy(
                status = status,
                resultUrl = resultUrl ?: record.resultUrl
            )
            historyDao.updateRecord(updated)
            Log.d(TAG, "更新历史记录状态: id=$id, status=$status")
        }
    }

    /**
     * 获取所有历史记录（Flow）
     */
    fun getAllRecords(): Flow<List<HistoryRecord>> {
        return historyDao.getAllRecords()
    }

    /**
     * 根据 ID 获取记录
     */
    suspend fun getRecordById(id: String): HistoryRecord? {
        return historyDao.getRecordById(id)
    }

    /**
     * Passes the DAO's flow through unchanged, filtered by type.
     */
    fun getRecordsByType(type: PhotoAIType): Flow<List<HistoryRecord>> {
        return historyDao.getRecordsByType(type)
    }

    /**
     * 删除单条记录（同时删除本地缩略图和原图文件）
     */
    suspend fun deleteRecord(record: HistoryRecord) {
        // 删除缩略图文件
        deleteLocalFile(record.thumbnailPath)
        // 删除原图文件
        if (record.originalPath.isNotEmpty()) {
            // An empty path marks a failed original save, so only a real path is deleted; the
            // thumbnail path is deleted unconditionally.
            deleteLocalFile(record.originalPath)
        }
        // 删除数据库记录
        historyDao.deleteRecord(record)
    }

    /**
     * 删除所有历史记录（清空全部）
     * 同时删除所有本地缩略图和原图文件
     */
    suspend fun deleteAllRecords() {
        // 删除缩略图目录中的所有文件
        val dir = thumbnailDir
        if (dir.exists()) {
            // Removes the whole folder with its files; the getter recreates it later, so no orphan
            // files remain even if some rows lack paths.
            dir.deleteRecursively()
        }
        // 删除原图目录中的所有文件
        val origDir = originalDir
        if (origDir.exists()) {
            origDir.deleteRecursively()
        }
        // 清空数据库
        historyDao.deleteAllRecords()
    }

    /**
     * 删除本地文件
     */
    private fun deleteLocalFile(path: String) {
        try {
            // A false return from delete is ignored, and any exception is swallowed so the row is
            // still removed.
            File(path).delete()
        } catch (e: Exception) {
            // 忽略删除失败
        }
    }

    /**
     * 从服务端刷新未完成记录的最新状态
     * 超过6小时未完成的记录直接标记为 CANCELLED（本地状态），不再请求服务端
     */
    suspend fun refreshFromServer(username: String = "android_user") {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "🔄 开始刷新历史记录...")

            // 只刷新未完成的记录
            val pendingRecords = historyDao.getPendingRecords()
            // Returns early without touching the service when the DAO reports no pending rows.
            if (pendingRecords.isEmpty()) {
                Log.d(TAG, "无未完成记录，跳过")
                return@withContext
            }

            Log.d(TAG, "共 ${pendingRecords.size} 条未完成记录，逐个查询状态")

            // One timestamp taken before the loop, so every record is judged against the same
            // moment.
            val now = System.currentTimeMillis()
            var updatedCount = 0

            // Records created more than 21,600,000 ms ago are set to CANCELLED and skipped; for
            // example one created seven hours ago is cancelled without a network call.
            for (record in pendingRecords) {
                // 检查是否已超过6小时
                if (now - record.createTime > SERVER_IMAGE_TTL_MS) {
                    // 超过6小时，直接标记为本地取消状态，不再请求服务端
                    historyDao.updateRecord(record.copy(status = ProcessingStatus.CANCELLED))
                    updatedCount++
                    Log.w(TAG, "⏰ code=${record.code} 超过6小时仍未完成，本地标记为 CANCELLED")
                    continue
                }

                try {
                    // 将 PhotoAIType 映射为对应的 type 值
                    val typeValue = when (record.type) {
                        // Maps the record type to the numeric type value passed to
                        // checkStatusOnce; types not listed fall back to their serialNumber.
                        PhotoAIType.ENLARGER, PhotoAIType.UPSCALE, PhotoAIType.BATCH_UPSCALE -> 0
                        PhotoAIType.RETOUCH -> 3
                        PhotoAIType.ENHANCE -> 1
                        PhotoAIType.SHARPEN -> 1
                        PhotoAIType.FILTER -> 1
                        else -> record.type.serialNumber
                    }
                    // A single query per record returns the status string and a result URL.
                    val (status, url) = photoAIService.checkStatusOnce(record.code, typeValue, record.scaleRadio)
                    // Both "timeout" and "removed" become CANCELLED; any other unknown string
                    // gives null, which leaves the record unchanged.
                    val newStatus = when (status) {
                        "success" -> ProcessingStatus.SUCCESS
                        "failed" -> ProcessingStatus.FAILED
                        "waiting" -> ProcessingStatus.WAITING
                        "processing" -> ProcessingStatus.PROCESSING
                        "timeout" -> ProcessingStatus.CANCELLED
                        "removed" -> ProcessingStatus.CANCELLED  // 服务端已删除，标记为取消
                        else -> null
                    }

                    // 只有状态发生变化或有新的 resultUrl 时才更新
                    if (newStatus != null && (newStatus != record.status || (!url.isNullOrBlank() && url != record.resultUrl))) {
                        // Written only when the status differs or a non-blank URL differs from the
                        // stored one; a blank URL keeps the previous resultUrl.
                        val updated = record.copy(
                            status = newStatus,
                            resultUrl = url.ifBlank { record.resultUrl }
                        )
                        historyDao.updateRecord(updated)
                        updatedCount++
                        Log.d(TAG, "更新 code=${record.code}: ${record.status} -> $newStatus, url=${updated.resultUrl}")
                    }
                } catch (e: Exception) {
                    // A failure is logged and the loop moves on, so one bad record does not stop
                    // the rest.
                    Log.w(TAG, "查询 code=${record.code} 失败: ${e.message}")
                    // 单个查询失败不影响其他
                }
            }

            // The count covers both records cancelled by age and records changed by the server.
            Log.i(TAG, "✅ 刷新完成，共更新 $updatedCount 条记录")
        }
    }
}
