/*
 * Runs one image job against a remote PhotoAI API in three stages: it uploads a JPEG with
 * encrypted params, polls the returned task code until the server reports a download URL, then
 * downloads and decodes the result. processImage chains uploadImage, checkStatusWithPolling and
 * downloadImage inside one channelFlow and turns each stage into ProcessingPhase events, ending
 * with Completed or Failed. Every request goes through the shared client, and BASE_URL is read
 * from the system property each time a URL is built. getHistoryList and checkStatusOnce can also
 * be called on their own, and ProgressRequestBody wraps the upload body to report bytes written.
 */
package com.app.aiimglarger.data.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * 照片AI处理服务：上传、轮询状态、下载结果
 */
class PhotoAIService {
    companion object {
        private const val TAG = "PhotoAIService"

        /** 功能类型：放大 */
        const val TYPE_ENLARGER = 0
        /** 功能类型：锐化 */
        const val TYPE_SHARPEN = 1
        /** 功能类型：AI修容 */
        const val TYPE_RETOUCH = 3

        /** 上传前最大边长限制 */
        const val UPLOAD_SIZE_LIMIT = 3000

        private const val DEFAULT_BASE_URL = "https://app.vheer.com/api/PhotoAI"
        /** The photoai.base.url system property points the service elsewhere (the local stand-in). */
        private val BASE_URL: String get() = System.getProperty("photoai.base.url", DEFAULT_BASE_URL)

        /** 状态轮询间隔（毫秒） */
        private const val CHECK_INTERVAL = 4000L
        /** 最大轮询时长（5分钟） */
        private const val MAX_CHECK_TIMEOUT = 300_000L

        /** 上传超时：120秒 */
        private const val UPLOAD_TIMEOUT = 120_000L
    }

    /** 通用 OkHttpClient */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    // ===== 公开 API =====

    /**
     * 处理图片（返回阶段进度 Flow）
     * @param bitmap 原图
     * @param type 功能类型：0=放大, 1=锐化, 3=AI修容
     * @param username 用户标识
     * @param scaleRadio 缩放倍数（仅放大用）
     */
    fun processImage(
        bitmap: Bitmap,
        type: Int,
        username: String,
        scaleRadio: Int? = null
    ): Flow<ProcessingPhase> = channelFlow {
        // One try covers all three stages, so a failure in upload, polling or download ends the
        // flow with a single Failed event instead of throwing to the collector.
        try {
            // 阶段1：上传
            send(ProcessingPhase.Uploading(0f))
            // The callback runs on the IO thread during the body write, so it uses non-suspending
            // trySend; a value the channel cannot accept at once is dropped, which only loses an
            // intermediate percentage.
            val taskCode = uploadImage(bitmap, type, username, scaleRadio) { phasePercent ->
                trySend(ProcessingPhase.Uploading(phasePercent))
            }
            // Sent even when no upload progress was reported, which happens when the multipart
            // length is unknown and the body is not wrapped.
            send(ProcessingPhase.Uploading(100f))

            // 阶段2：等待服务器处理
            send(ProcessingPhase.Processing(taskCode))
            // Suspends until the server reports success, and throws on failure, error status, an
            // HTTP error or the five-minute limit.
            val resultUrl = checkStatusWithPolling(taskCode, type, scaleRadio)

            // 阶段3：下载结果
            send(ProcessingPhase.Downloading(0f))
            // Throttles download events: one is sent only after progress grows by at least 5
            // points since the last one, or on reaching 99.9; for example, 3, 6, 9 and 12 send
            // only 6 and 12.
            var lastProgress = 0f
            val result = downloadImage(resultUrl) {
                if (it - lastProgress >= 5f || it >= 99.9f) {
                    lastProgress = it
                    trySend(ProcessingPhase.Downloading(it))
                }
            }
            // Sent in every case because downloadImage reports nothing when Content-Length is
            // unknown.
            send(ProcessingPhase.Downloading(100f))

            send(
                ProcessingPhase.Completed(
                    bitmap = result.bitmap,
                    resultUrl = resultUrl,
                    actualWidth = result.actualWidth,
                    actualHeight = result.actualHeight,
                    imageData = result.imageData
                )
            )
        } catch (e: Throwable) {
            // Rethrown so that cancelling the collector stops the flow instead of being reported
            // as Failed.
            if (e is CancellationException) throw e
            Log.e(TAG, "处理失败: ${e.message}", e)
            send(ProcessingPhase.Failed(e.message ?: "Unknown error"))
        }
    }

    // ===== 上传 =====

    private suspend fun uploadImage(
        bitmap: Bitmap,
        type: Int,
        username: String,
        scaleRadio: Int?,
        progressCallback: (Float) -> Unit
    ): String = withContext(Dispatchers.IO) {
        Log.i(TAG, "📤 上传图片 - type: $type, username: $username, scale: $scaleRadio")

        // Scales so the longer side becomes exactly UPLOAD_SIZE_LIMIT and keeps the aspect ratio;
        // for example, 6000×4000 gives a ratio of 0.5 and becomes 3000×2000, and fractional sizes
        // are truncated by toInt.
        val resized = if (bitmap.width > UPLOAD_SIZE_LIMIT || bitmap.height > UPLOAD_SIZE_LIMIT) {
            val ratio = UPLOAD_SIZE_LIMIT.toFloat() / maxOf(bitmap.width, bitmap.height)
            val w2 = (bitmap.width * ratio).toInt()
            val h2 = (bitmap.height * ratio).toInt()
            Log.i(TAG, "📐 上传前缩至服务端限制: ${bitmap.width}×${bitmap.height} → ${w2}×${h2}")
            Bitmap.createScaledBitmap(bitmap, w2, h2, true)
        } else bitmap

        // The whole JPEG at quality 80 is held in memory first and then written to the temp file
        // that the request body reads.
        val jpegBytes = ByteArrayOutputStream().use {
            resized.compress(Bitmap.CompressFormat.JPEG, 80, it)
            it.toByteArray()
        }
        Log.i(TAG, "   图片大小: ${String.format("%.1f", jpegBytes.size / 1024.0 / 1024.0)}MB, 尺寸: ${resized.width}×${resized.height}")

        // scaleRadio goes into the params only for TYPE_ENLARGER; the map is passed to
        // EncryptionUtil.encryptParams and its string result is sent as the params form field.
        val params = mutableMapOf<String, Any>("type" to type, "username" to username)
        if (type == TYPE_ENLARGER && scaleRadio != null) params["scaleRadio"] = scaleRadio
        val encryptedParams = EncryptionUtil.encryptParams(params)

        val tempFile = File.createTempFile("upload_", ".jpg")
        tempFile.writeBytes(jpegBytes)

        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "image.jpg",
                tempFile.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            .addFormDataPart("params", encryptedParams)
            .build()

        // The progress wrapper is used only when the length is positive, because it divides by
        // totalBytes; an unknown length (-1) sends the plain body without progress.
        val totalBytes = multipartBody.contentLength()
        val requestBody = if (totalBytes > 0) {
            ProgressRequestBody(multipartBody, totalBytes, progressCallback)
        } else multipartBody

        val request = Request.Builder()
            .url("$BASE_URL/Upload")
            .post(requestBody)
            .addHeader("Accept", "application/json")
            .build()

        // The temp file is deleted once execute returns or throws.
        val response = try { client.newCall(request).execute() } finally { tempFile.delete() }

        // A non-2xx response is closed and turned into an exception whose message becomes the
        // Failed text.
        if (!response.isSuccessful) { response.close(); throw Exception("上传失败: HTTP ${response.code}") }
        val body = response.body?.string() ?: throw Exception("响应体为空")
        Log.d(TAG, "   上传响应: $body")

        val json = JSONObject(body)
        // An HTTP success can still fail here: a JSON code other than 200 throws, using the server
        // msg when present.
        if (json.getInt("code") != 200) throw Exception(json.optString("msg", "上传失败"))

        // This task code is the key for every later CheckStatus call.
        val taskCode = json.getJSONObject("data").getString("code")
        Log.i(TAG, "✅ 上传成功 - taskCode: $taskCode")
        taskCode
    }

    // ===== 状态轮询 =====

    private suspend fun checkStatusWithPolling(
        taskCode: String,
        type: Int,
        scaleRadio: Int?
    ): String = withContext(Dispatchers.IO) {
        Log.i(TAG, "⏳ 开始轮询 - taskCode: $taskCode")
        val startTime = System.currentTimeMillis()

        // Elapsed time is measured from the wall clock after each round, so request time counts as
        // well as the 4 s sleeps; with instant requests, polls run at 0, 4, …, 300 s, which is at
        // most 76 polls.
        var elapsed = System.currentTimeMillis() - startTime
        while (elapsed <= MAX_CHECK_TIMEOUT) {
            val (status, url) = checkStatusOnce(taskCode, type, scaleRadio)
            // Only success returns; failed, removed and error end the job, and processing, waiting
            // or any unknown status sleep and poll again. An HTTP error thrown by checkStatusOnce
            // ends polling with no retry.
            when (status) {
                "success" -> { Log.i(TAG, "✅ 处理完成"); return@withContext url }
                "failed", "removed" -> throw Exception("服务器处理失败: $status")
                "error" -> throw Exception("服务器返回错误")
                "processing", "waiting" -> {
                    Log.d(TAG, "   服务器处理中 [$status]... (${elapsed / 1000}s)")
                    delay(CHECK_INTERVAL)
                }
                else -> { Log.w(TAG, "   未知状态: $status，继续等待"); delay(CHECK_INTERVAL) }
            }
            elapsed = System.currentTimeMillis() - startTime
        }
        throw Exception("处理超时（5分钟）")
    }

    /**
     * 单次状态检查
     * @return Pair(status, downloadUrl)
     */
    suspend fun checkStatusOnce(
        taskCode: String,
        type: Int,
        scaleRadio: Int?
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        // Unlike the upload, scaleRadio is sent whenever it is non-null, whatever the type.
        val params = mutableMapOf<String, Any>("code" to taskCode, "type" to type)
        if (scaleRadio != null) params["scaleRadio"] = scaleRadio
        val encryptedParams = EncryptionUtil.encryptParams(params)

        val request = Request.Builder()
            .url("$BASE_URL/CheckStatus")
            .post(JSONObject().apply { put("params", encryptedParams) }.toString()
                .toRequestBody("application/json".toMediaTypeOrNull()))
            .addHeader("Content-Type", "application/json")
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("检查状态失败: HTTP ${response.code}") }
        val body = response.body?.string() ?: throw Exception("响应体为空")

        val json = JSONObject(body)
        // A JSON code other than 200 becomes the status "error" rather than an exception, and
        // checkStatusWithPolling then throws.
        if (json.getInt("code") != 200) return@withContext Pair("error", "")

        val data = json.getJSONObject("data")
        val status = data.getString("status")
        Log.d(TAG, "   状态: $status")

        // Only a success reads downloadUrls, and only its first entry is used; every other status
        // returns an empty URL.
        if (status == "success") {
            val arr = data.getJSONArray("downloadUrls")
            val downloadUrl = arr.getString(0)
            Log.d(TAG, "   下载URL: $downloadUrl")
            Pair("success", downloadUrl)
        } else {
            Pair(status, "")
        }
    }

    // ===== 下载 =====

    private data class DownloadResult(
        val bitmap: Bitmap,
        val actualWidth: Int,
        val actualHeight: Int,
        val imageData: ByteArray
    )

    /**
     * Reads the body in 8 KB chunks into memory, reporting percentages only when the length is
     * known, then decodes all bytes at once and returns the raw bytes with the bitmap and its
     * decoded size.
     */
    private suspend fun downloadImage(
        url: String,
        progressCallback: (Float) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); throw Exception("下载失败: HTTP ${response.code}") }
        val body = response.body ?: throw Exception("响应体为空")

        /**
         * OkHttp reports -1 here when the server sends no Content-Length.
         */
        val totalBytes = body.contentLength()
        val output = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(8192)
            var readBytes = 0L
            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                output.write(buffer, 0, count)
                readBytes += count
                // 总长度未知时不上报进度
                if (totalBytes > 0) {
                    // For example, 40960 of 81920 bytes reports 50; coerceIn caps the value if
                    // more bytes arrive than announced.
                    progressCallback((readBytes * 100f / totalBytes).coerceIn(0f, 100f))
                }
            }
        }

        val bytes = output.toByteArray()
        /**
         * decodeByteArray returns null for data it cannot decode, which is turned into an
         * exception.
         */
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw Exception("图片解码失败")
        DownloadResult(decoded, decoded.width, decoded.height, bytes)
    }

    // ===== 服务器历史列表 =====

    /**
     * 服务器历史项
     */
    data class HistoryItem(
        val code: String,
        val status: String,
        val url: String?
    )

    /**
     * 获取服务器端历史列表
     */
    suspend fun getHistoryList(
        username: String
    ): List<HistoryItem> = withContext(Dispatchers.IO) {
        Log.i(TAG, "📋 获取服务器历史列表 - username: $username")
        /**
         * Every failure path here (HTTP error, missing body, a code other than 200, a missing data
         * array or a parse exception) returns an empty list, the same result as having no history.
         */
        try {
            val params = mapOf("username" to username)
            val encryptedParams = EncryptionUtil.encryptParams(params)

            val request = Request.Builder()
                .url("$BASE_URL/GetHistoryList")
                .post(JSONObject().apply { put("params", encryptedParams) }.toString()
                    .toRequestBody("application/json".toMediaTypeOrNull()))
                .addHeader("Content-Type", "application/json")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.w(TAG, "GetHistoryList 失败: HTTP ${response.code}")
                response.close()
                return@withContext emptyList()
            }

            val body = response.body?.string() ?: return@withContext emptyList()
            Log.d(TAG, "GetHistoryList 响应: $body")
            val json = JSONObject(body)
            // optInt yields 0 when code is missing, which counts as a failure.
            if (json.optInt("code") != 200) return@withContext emptyList()

            val dataArr = json.optJSONArray("data") ?: return@withContext emptyList()
            val items = ArrayList<HistoryItem>(dataArr.length())
            for (i in 0 until dataArr.length()) {
                val obj = dataArr.getJSONObject(i)
                items.add(HistoryItem(
                    code = obj.optString("code"),
                    status = obj.optString("status"),
                    url = obj.optString("url").takeIf { it.isNotBlank() }
                ))
            }
            Log.i(TAG, "✅ 获取到 ${items.size} 条服务器历史")
            items
        } catch (e: Exception) {
            Log.e(TAG, "GetHistoryList 异常: ${e.message}")
            emptyList()
        }
    }

    // ===== 计算 inSampleSize =====

    internal fun calculateInSampleSize(width: Int, height: Int, maxDim: Int): Int {
        // Uses the ceiling of the longer side divided by maxDim, not a power of two; for example,
        // 4500 with maxDim 2000 gives ceil(2.25) = 3, and sizes at or below maxDim give 1.
        var inSampleSize = 1
        val maxDimension = maxOf(width, height)
        if (maxDimension > maxDim) {
            inSampleSize = ceil(maxDimension.toDouble() / maxDim).toInt()
        }
        return inSampleSize
    }

    // ===== 处理阶段 =====

    sealed class ProcessingPhase {
        /** 上传阶段（0-100%） */
        data class Uploading(val progress: Float) : ProcessingPhase()
        /** 服务器处理中（等待） */
        data class Processing(val taskCode: String) : ProcessingPhase()
        /** 下载阶段（0-100%） */
        data class Downloading(val progress: Float) : ProcessingPhase()
        /** 处理完成 */
        data class Completed(
            val bitmap: Bitmap,
            val resultUrl: String,
            val actualWidth: Int = bitmap.width,
            val actualHeight: Int = bitmap.height,
            val imageData: ByteArray = byteArrayOf()
        ) : ProcessingPhase()
        /** 处理失败 */
        data class Failed(val error: String) : ProcessingPhase()
        /** 用户取消 */
        object Cancelled : ProcessingPhase()
    }

    // ===== 内部 =====

    private class ProgressRequestBody(
        private val delegate: RequestBody,
        val totalBytes: Long,
        val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()
        /**
         * Wraps the real sink so each chunk that reaches it is counted after it is written, which
         * ties progress to bytes actually passed on.
         */
        override fun writeTo(sink: BufferedSink) {
            val forwarding = object : ForwardingSink(sink) {
                // The counter belongs to this writeTo call, so a body written a second time counts
                // again from zero.
                var bytesWritten = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    bytesWritten += byteCount
                    // For example, 512000 of 2048000 bytes reports 25; coerceIn caps the value at
                    // 100.
                    onProgress((bytesWritten * 100f / totalBytes).coerceIn(0f, 100f))
                }
            }
            // Writing through a buffered wrapper and flushing it pushes the remaining bytes into
            // the forwarding sink before writeTo returns, so the final chunk is counted and sent.
            val buffered = forwarding.buffer()
            delegate.writeTo(buffered)
            buffered.flush()
        }
    }
}
