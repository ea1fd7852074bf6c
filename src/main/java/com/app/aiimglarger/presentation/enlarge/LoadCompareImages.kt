/*
 * Builds the before/after image pair for a comparison view. Each side first decodes its Uri,
 * subsampled to about 2048 px. Without a Uri, or when decoding fails, it downsamples an in-memory
 * bitmap instead; the original side tries cachedOriginalBitmap before originalImage. Dimensions
 * are read separately, so each ImageResult reports full size even when its bitmap is smaller. A
 * side with neither source yields a null bitmap at 0×0.
 */
package com.app.aiimglarger.presentation.enlarge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.app.aiimglarger.utils.ImageResizer

// 对比图片加载
internal suspend fun loadCompareImages(
    originalImageUri: Uri?,
    cachedOriginalBitmap: Bitmap?,
    originalImage: Bitmap?,
    processedImageUri: Uri?,
    processedImage: Bitmap?,
    context: Context
): Pair<ImageResult, ImageResult> {
    val (originalBmp, originalW, originalH) = if (originalImageUri == null) {
        val bmp = cachedOriginalBitmap ?: originalImage
        val compressedBmp = bmp?.let { downsampleBitmap(it, 2048) }
        // Width and height come from the bitmap before downsampling, so a 4096×3072 source reports
        // 4096×3072 even though its bitmap fits within 2048.
        Triple(compressedBmp, bmp?.width ?: 0, bmp?.height ?: 0)
    } else {
        // A bounds-only decode allocates no pixels, and any failure is swallowed so that a bad Uri
        // still reaches the bitmap fallbacks.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 仅读取原始尺寸
        runCatching { context.contentResolver.openInputStream(originalImageUri)?.use { BitmapFactory.decodeStream(it, null, options) } }
        var w = options.outWidth; var h = options.outHeight
        // A failed or null decode falls back to the in-memory bitmap, downsampled the same way as
        // in the branch without a Uri.
        var bmp = runCatching { loadBitmapFromUri(context, originalImageUri) }.getOrNull()
        if (bmp == null) {
            val fallbackBmp = cachedOriginalBitmap ?: originalImage
            bmp = fallbackBmp?.let { downsampleBitmap(it, 2048) }
        }
        // The Uri's bounds take priority; the in-memory size is used only when reading the bounds
        // produced nothing.
        if (w <= 0) w = (cachedOriginalBitmap ?: originalImage)?.width ?: 0
        if (h <= 0) h = (cachedOriginalBitmap ?: originalImage)?.height ?: 0
        Triple(bmp, w, h)
    }

    val (processedBmp, processedW, processedH) = if (processedImageUri == null) {
        val bmp = processedImage
        val compressedBmp = bmp?.let { downsampleBitmap(it, 2048) }
        Triple(compressedBmp, bmp?.width ?: 0, bmp?.height ?: 0)
    } else {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 仅读取原始尺寸
        runCatching { context.contentResolver.openInputStream(processedImageUri)?.use { BitmapFactory.decodeStream(it, null, options) } }
        var w = options.outWidth; var h = options.outHeight
        var bmp = runCatching { loadBitmapFromUri(context, processedImageUri) }.getOrNull()
        if (bmp == null) {
            val fallbackBmp = processedImage
            bmp = fallbackBmp?.let { downsampleBitmap(it, 2048) }
        }
        // As on the original side, unreadable bounds fall back to the in-memory bitmap size.
        if (w <= 0) w = processedImage?.width ?: 0
        if (h <= 0) h = processedImage?.height ?: 0
        Triple(bmp, w, h)
    }

    return ImageResult(originalBmp, originalW, originalH) to ImageResult(processedBmp, processedW, processedH)
}

/** The bitmap scaled down so its longest side is at most maxSide; the same bitmap when it already fits. */
internal fun downsampleBitmap(bitmap: Bitmap, maxSide: Int): Bitmap = ImageResizer.fitWithin(bitmap, maxSide)

/** Decodes the image at uri, subsampled to stay near 2048 px on its longest side. */
internal fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // If the stream cannot be opened, the bounds stay unset and the subsample factor stays 1, and
    // the second open below also returns null.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longest = maxOf(bounds.outWidth, bounds.outHeight)
    // Ceiling division: a longest side of 5000 px gives (5000+2047)/2048 = 3, and a longest side
    // of 2048 px gives 1.
    val options = BitmapFactory.Options().apply { inSampleSize = if (longest > 2048) (longest + 2047) / 2048 else 1 }
    return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
}
