/*
 * Wraps a native NCNN upscaling library. It loads a 2x or 4x model from assets and upscales
 * Bitmaps on one shared background thread, whose dispatcher lives in the companion object.
 * initialize must succeed before processImageWithCallback will run; it keeps an already loaded
 * model of the same scale and releases a different one first. Progress from native code arrives
 * through onTileProgress and goes to whatever is stored in tileProgressCallback, which each
 * processing call sets before the native call and clears in finally. processImageWithCallback also
 * starts a watchdog coroutine that calls nativeCancel when tile progress stalls for over 30
 * seconds.
 */
package com.app.aiimglarger.services

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 基于NCNN推理框架的图片放大处理器
 *
 * 说明：
 * - 在单线程调度器中执行重量级推理操作
 * - 使用tile分块处理大图，避免内存溢出
 */
class NCNNImageProcessor(context: Context) {

    // 使用WeakReference避免内存泄漏
    private val contextRef = WeakReference(context)

    companion object {
        private const val TAG = "NCNNImageProcessor"

        // 提供一个单线程的 Executor，使用 8MB 线程栈
        val processingDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
            Thread(null, {
                // The priority is set inside the thread's own runnable, so it applies to the new
                // worker thread before it runs any queued coroutine work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "ncnn-processor", 8 * 1024 * 1024)
        }.asCoroutineDispatcher()

        // Watchdog 超时配置 (30秒无进度判定为超时)
        private const val GPU_TIMEOUT_MS = 30_000L
        init {
            try {
                // A failed load is only logged, so the class can still be built. Any later
                // external call will then throw UnsatisfiedLinkError, which initialize turns into
                // false.
                System.loadLibrary("ncnn_processor")
                Log.i(TAG, "✅ NCNN库加载成功")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "❌ NCNN库加载失败", e)
            }
        }
    }

    /**
     * checkAssetFile reads models through this manager, and it is also passed to nativeInit; it is
     * held apart from contextRef.
     */
    private val assetManager: AssetManager = context.assets
    private var isInitialized = false
    /**
     * Zero means no model is loaded: release resets it to 0, and processImageWithCallback refuses
     * to run while it is 0.
     */
    private var currentModelScale: Int = 0  // 记录当前加载的模型倍数

    /**
     * 初始化NCNN处理器
     *
     * @param scale 模型倍数：2 表示 2x (x2.param/x2.bin)，4 表示 4x (x4.param/x4.bin)
     * @param useVulkan 是否使用Vulkan GPU加速
     */
    suspend fun initialize(scale: Int = 2, useVulkan: Boolean = true): Boolean =
        withContext(processingDispatcher) {
            // 如果请求的模型已经加载，直接返回成功
            if (isInitialized && currentModelScale == scale) {
                Log.i(TAG, "✅ ${scale}x模型已加载")
                return@withContext true
            }

            // 如果已经加载了其他模型，需要先释放
            if (isInitialized && currentModelScale != scale) {
                Log.i(TAG, "🔄 切换模型: ${currentModelScale}x -> ${scale}x")
                // Example: 2x is loaded and 4 is requested, so release runs here on the processing
                // thread, isInitialized becomes false, and the x4 files are then loaded from
                // scratch.
                release()
            }

            // The Context itself is not used afterwards; a cleared reference only makes
            // initialization fail early, before any asset or native work.
            contextRef.get() ?: run {
                Log.e(TAG, "❌ Context已被回收")
                return@withContext false
            }

            // 根据 scale 选择模型文件
            val (paramFile, binFile) = getModelFiles(scale)

            Log.i(TAG, "========================================")
            Log.i(TAG, "🚀 开始初始化NCNN处理器")
            Log.i(TAG, "模型: ${scale}x")
            Log.i(TAG, "GPU加速: ${if (useVulkan) "启用" else "禁用"}")
            Log.i(TAG, "========================================")

            try {
                // 检查模型文件是否存在
                val hasParam = checkAssetFile(paramFile)
                val hasBin = checkAssetFile(binFile)

                // Both files must open, otherwise false is returned without calling nativeInit.
                if (!hasParam || !hasBin) {
                    Log.e(TAG, "❌ 模型文件不存在: param=$hasParam, bin=$hasBin")
                    Log.e(TAG, "请将 ${paramFile} 和 ${binFile} 放入 assets 目录")
                    return@withContext false
                }

                val result = nativeInit(assetManager, paramFile, binFile, useVulkan)

                // State changes only on success; after a failed switch, release has already
                // cleared the old model, so the processor is left uninitialized.
                if (result) {
                    isInitialized = true
                    // 记录当前加载的模型倍数
                    currentModelScale = scale
                    val gpuInfo = nativeGetGpuInfo()
                    Log.i(TAG, "✅ NCNN初始化成功 (${scale}x模型)")
                    Log.i(TAG, "GPU信息: $gpuInfo")
                    Log.i(TAG, "========================================")
                } else {
                    Log.e(TAG, "❌ NCNN初始化失败")
                }

                result
            } catch (e: Exception) {
                Log.e(TAG, "❌ 初始化异常", e)
                false
            } catch (e: UnsatisfiedLinkError) {
                // UnsatisfiedLinkError is an Error, not an Exception, so only this handler catches
                // it, for example when System.loadLibrary failed in the companion init.
                Log.e(TAG, "❌ NCNN库未加载", e)
                false
            }
        }

    /**
     * 根据模型倍数获取对应的文件名
     */
    private fun getModelFiles(scale: Int): Pair<String, String> {
        // Any other scale falls back to the 2x files, so 3, 8 or 0 all load x2.param and x2.bin.
        return when (scale) {
            4 -> "models/x4.param" to "models/x4.bin"
            else -> "models/x2.param" to "models/x2.bin"  // 默认或2x
        }
    }

    /**
     * 检查asset文件是否存在
     */
    private fun checkAssetFile(filename: String): Boolean {
        return try {
            // The stream is opened and closed at once; opening without an exception counts as
            // existing, and any exception counts as missing.
            assetManager.open(filename).use { true }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 使用tile分块模式处理图片 (推荐用于大图或内存受限场景)
     * 每个块单独处理，避免内存溢出
     *
     * @param inputBitmap 大图输入
     * @param scale 放大倍数
     * @param tileSize 每块大小 (默认256)
     * @param enableTileMode 是否启用tile模式
     * @param onProgress 进度回调
     */
    suspend fun enlargeImage(
        inputBitmap: Bitmap,
        scale: Int = 4,
        enableTileMode: Boolean = true,
        tileSize: Int = 256,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): Result<Bitmap> = withContext(processingDispatcher) {
        // runCatching turns any Throwable from the native call or checkNotNull into
        // Result.failure, so enlargeImage does not throw for these.
        runCatching {
            // Set before the native call so onTileProgress can forward tile counts while
            // nativeEnlargeWithTiles or nativeEnlarge runs; the finally block clears it so a later
            // call never gets this callback.
            tileProgressCallback = onProgress
            try {
                val output = if (enableTileMode) {
                    nativeEnlargeWithTiles(inputBitmap, scale, tileSize)
                } else {
                    nativeEnlarge(inputBitmap, scale)
                }
                // A null native result becomes an IllegalStateException, which runCatching turns
                // into a failed Result.
                checkNotNull(output) { "NCNN处理返回空结果" }
            } finally {
                tileProgressCallback = null
            }
        }
    }

    /**
     * Native code calls this method by name, so Keep stops code shrinking from removing or
     * renaming it.
     */
    @androidx.annotation.Keep
    fun onTileProgress(current: Int, total: Int) {
        // Does nothing when no processing call has installed a callback.
        tileProgressCallback?.invoke(current, total)
    }

    // 进度回调 (通过 JNI 调用)
    @Volatile
    private var tileProgressCallback: ((current: Int, total: Int) -> Unit)? = null

    /**
     * 处理图片并返回结果 (带进度回调)
     */
    suspend fun processImageWithCallback(
        inputBitmap: Bitmap,
        onProgress: (Float) -> Unit = {}
    ): Bitmap? = withContext(processingDispatcher) {
        try {
            // 检查模型是否已初始化
            if (!isInitialized || currentModelScale == 0) {
                Log.e(TAG, "❌ processImageWithCallback: 模型未初始化，请先调用 initialize()")
                return@withContext null
            }

            Log.d(TAG, "processImageWithCallback: Starting, bitmap=${inputBitmap.width}x${inputBitmap.height}, scale=${currentModelScale}")
            // The caller sees only 0 at the start and 1 at the end, not per-tile fractions.
            onProgress(0f)

            Log.d(TAG, "processImageWithCallback: About to call nativeEnlargeWithTiles")

            // Watchdog: 动态监测 JNI 内部回调 (onTileProgress)，
            // 只有连续 GPU_TIMEOUT_MS 毫秒没有进度汇报才判定超时。

            var lastProgressTime = System.currentTimeMillis()

            // The watchdog runs on Dispatchers.Default because the processing thread is blocked
            // inside the native call. It checks once per second, so a stall is noticed between 30
            // and about 31 seconds after the last progress report.
            val watchdogJob = watchdogScope.launch {
                while (isActive) {
                    delay(1000)
                    val elapsed = System.currentTimeMillis() - lastProgressTime

                    // Strictly greater: at exactly 30000 ms of silence the loop waits one more
                    // second.
                    if (elapsed > GPU_TIMEOUT_MS) {
                        Log.w(TAG, "⚠️ Watchdog: Batch timeout (${elapsed}ms > ${GPU_TIMEOUT_MS}ms), cancelling...")

                        // 调用 native 取消，打破 JNI 阻塞
                        try {
                            nativeCancel()
                            Log.i(TAG, "⚠️ Watchdog: Native cancel called")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to cancel native", e)
                        }
                        // The watchdog cancels once and then stops, so nativeCancel is not called
                        // again for the same run.
                        break
                    }
                }
            }

            // JNI 回调桥梁：每次 tile 进度汇报时更新计时器，证明存活
            // Only the watchdog timestamp is updated here; the caller's onProgress receives only 0
            // and 1. The native side calls onTileProgress on the processing thread, and the field
            // is @Volatile, so it can be swapped from here and read there.
            tileProgressCallback = { _: Int, _: Int -> lastProgressTime = System.currentTimeMillis() }

            try {
                // 使用tile模式处理
                val tileResult = nativeEnlargeWithTiles(
                    inputBitmap,
                    currentModelScale,
                    256
                )

                Log.d(TAG, "processImageWithCallback: nativeEnlargeWithTiles returned, result=${tileResult != null}")
                // Reported even when tileResult is null, so a progress of 1 does not mean success.
                onProgress(1f)
                tileResult
            } finally {
                // Clearing the callback and cancelling the watchdog in finally means neither
                // outlives this call, whether the native call returns, fails or throws.
                tileProgressCallback = null
                watchdogJob.cancel()
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "❌ 内存不足: ${e.message}")
            // Returns null after an out-of-memory error, so callers handle it like any other
            // failure.
            System.gc()
            null
        } catch (e: Throwable) {
            // Any other Throwable is logged and also turned into null, so the cause is only
            // visible in the log.
            Log.e(TAG, "❌ 处理图片异常: ${e.javaClass.simpleName} - ${e.message}", e)
            null
        }
    }

    /**
     * SupervisorJob keeps one failed watchdog from cancelling the scope, so later calls can still
     * launch new ones.
     */
    private val watchdogScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var watchdogJob: Job? = null

    /**
     * 释放NCNN资源。
     */
    fun release() {
        watchdogJob?.cancel()
        watchdogJob = null
        try {
            // Does nothing when no model is loaded, so calling release twice, or before
            // initialize, does not call nativeRelease.
            if (isInitialized) {
                nativeRelease()
                isInitialized = false
                currentModelScale = 0
                Log.i(TAG, "✅ NCNN资源已释放")
            }
        } catch (e: Exception) {
            Log.e(TAG, "⚠️ 释放资源时出错: ${e.message}")
        }
    }

    /**
     * 判断是否已初始化
     */
    fun isReady(): Boolean = isInitialized

    /**
     * 取消当前处理 (JNI)
     */
    fun cancel() {
        try {
            // Any Exception from nativeCancel is dropped; Errors such as UnsatisfiedLinkError
            // still reach the caller.
            nativeCancel()
        } catch (e: Exception) { }
    }

    // ========== Native方法 ==========

    /**
     * 初始化模型
     * @param paramPath 模型参数文件路径
     * @param binPath 模型权重文件路径
     * @param useVulkan 是否使用Vulkan GPU加速
     */
    private external fun nativeInit(
        assetManager: AssetManager,
        paramPath: String,
        binPath: String,
        useVulkan: Boolean
    ): Boolean

    /**
     * 释放资源
     */
    private external fun nativeRelease()

    /**
     * 单张图片模式处理
     * @param scale 放大倍数
     */
    private external fun nativeEnlarge(
        inputBitmap: Bitmap,
        scale: Int
    ): Bitmap?

    /**
     * 大图分块处理
     * @param scale 放大倍数
     * @param tileSize 每块大小
     */
    private external fun nativeEnlargeWithTiles(
        inputBitmap: Bitmap,
        scale: Int,
        tileSize: Int
    ): Bitmap?

    /**
     * 获取GPU信息
     */
    private external fun nativeGetGpuInfo(): String

    /**
     * Cancel current processing
     */
    private external fun nativeCancel()
}
