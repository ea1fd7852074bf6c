package com.app.aiimglarger.utils

import android.graphics.Bitmap

/** Shrinks inputs before upscaling so the enlarged result stays within memory. */
object ImageResizer {
    /** Longest input side allowed at 2x; larger factors allow proportionally less. */
    private const val MAX_INPUT_SIDE_AT_2X = 4096

    /**
     * The bitmap scaled down so its longest side is at most 4096 × 2 / scale px (4096 at 2x,
     * 2048 at 4x); the same instance when it already fits.
     */
    fun resizeForProcessing(bitmap: Bitmap, scale: Int): Bitmap =
        fitWithin(bitmap, MAX_INPUT_SIDE_AT_2X * 2 / scale.coerceAtLeast(2))

    /** The bitmap scaled down so its longest side is at most maxSide; the same instance when it fits. */
    fun fitWithin(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val ratio = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }
}
