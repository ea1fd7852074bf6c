/*
 * Writes images into the shared gallery, and into cache files for sharing. saveBitmapToGallery
 * encodes the bitmap into a cache file, hands that file to saveUriToGallery, and deletes the file
 * afterwards whether or not the save worked. saveUriToGallery inserts a MediaStore entry marked
 * pending, stream-copies the source bytes into it, then clears the pending flag; a failed copy
 * removes the entry again. Gallery saves report failures through Result instead of throwing, while
 * createShareableUri returns null.
 */
package com.app.aiimglarger.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/**
 * Puts results into the gallery (Pictures/AIEnlarger through MediaStore) and shares them through
 * the app's FileProvider.
 */
class ImageSaveHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** Copies the image at processedUri into the gallery as it is, without decoding it. */
    fun saveUriToGallery(
        processedUri: Uri,
        fileName: String = "AI_Enlarged_${System.currentTimeMillis()}" +
            if (processedUri.path.orEmpty().endsWith(".png")) ".png" else ".jpg"
    ): Result<Uri> {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType(fileName))
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AIEnlarger")
                // Pending keeps the new entry hidden from other apps until its bytes are in; the
                // flag is cleared after the copy.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            ) ?: return Result.failure(Exception("无法创建 MediaStore 条目"))
            try {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    context.contentResolver.openInputStream(processedUri)?.use { input ->
                        input.copyTo(out)
                    }
                }
                // Cleared so the update sends only the pending flag, not the name and path again.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
                Log.d("ImageSaveHelper", "✅ 流拷贝保存成功：$uri")
                Result.success(uri)
            } catch (e: Exception) {
                // Removes the pending entry so a failed copy leaves no partial item in the
                // gallery.
                context.contentResolver.delete(uri, null, null)
                Result.failure(e)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Encodes the bitmap (JPEG, or PNG for a .png name) into the gallery. */
    fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Result<Uri> {
        val file = File(context.cacheDir, fileName)
        return try {
            file.outputStream().use {
                // The format follows the name: photo.png is encoded as PNG, which ignores the 95
                // quality, and anything else as JPEG.
                bitmap.compress(if (fileName.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it)
            }
            saveUriToGallery(Uri.fromFile(file), fileName)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs after saveUriToGallery has copied the bytes, and also after a failure.
            file.delete()
        }
    }

    /** A content Uri other apps can read, for sharing the bitmap; null when it can't be written. */
    fun createShareableUri(bitmap: Bitmap): Uri? = try {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        val file = File(dir, "share_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        null
    }

    /**
     * endsWith is case-sensitive, so only a lowercase .png suffix gives image/png.
     */
    private fun mimeType(fileName: String) = if (fileName.endsWith(".png")) "image/png" else "image/jpeg"
}
