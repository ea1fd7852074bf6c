package com.app.aiimglarger.presentation.batch

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import com.app.aiimglarger.data.model.BatchImageItem

import java.io.File
import java.io.FileOutputStream

internal fun BatchUpscaleViewModel.saveTempFile(item: BatchImageItem, finalBitmap: Bitmap): Uri? {
    return try {
        val tempDir = File(context.cacheDir, "batch_results")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        // The timestamp in the file name keeps an earlier result for the same item from being
        // overwritten.
        val outputFile = File(tempDir, "batch_${item.id}_${System.currentTimeMillis()}.jpg")
        FileOutputStream(outputFile).use { fos ->
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
        }

        Uri.fromFile(outputFile)
    } catch (e: Exception) {
        Log.e("BatchUpscaleViewModel", "Failed to save temp file", e)
        // Any failure while writing yields null, so callers must handle a missing result.
        null
    }
}
