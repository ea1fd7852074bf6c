package com.app.aiimglarger.domain.service

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Heap checks before large images are decoded or processed. */
class MemoryMonitor @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        const val MAX_SIDE = 25000
        private const val WARNING_SHARE = 0.8
        /** Working copies a render keeps beside the decoded image. */
        private const val WORKING_COPIES = 3
    }

    /** Estimated need of an image against the heap that is left, in MB. */
    data class MemorySafety(val isSafe: Boolean, val estimatedMemoryMB: Long, val availableMemoryMB: Long)

    /** True when more than 80% of the heap is in use. */
    val isMemoryWarning: Boolean
        get() {
            val runtime = Runtime.getRuntime()
            return runtime.totalMemory() - runtime.freeMemory() > runtime.maxMemory() * WARNING_SHARE
        }

    fun isResolutionSafe(width: Int, height: Int): Boolean = width in 1..MAX_SIDE && height in 1..MAX_SIDE

    fun checkResolutionMemorySafety(width: Int, height: Int): MemorySafety {
        val runtime = Runtime.getRuntime()
        val available = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / (1024 * 1024)
        val estimated = width.toLong() * height * 4 * WORKING_COPIES / (1024 * 1024)
        return MemorySafety(estimated < available, estimated, available)
    }
}
