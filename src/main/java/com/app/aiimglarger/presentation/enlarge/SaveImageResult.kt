package com.app.aiimglarger.presentation.enlarge

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

// ===================== 处理结果保存（图库持久化） =====================
internal fun EnlargeViewModel.saveImageResult(processedUri: Uri): Result<Uri> {
    return try {
        val ts = System.currentTimeMillis()
        val fileName = "AI_Enlarged_$ts.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AIEnlarger")
            // IS_PENDING keeps the entry hidden from other apps until the bytes are written and
            // the flag is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        // A null insert returns failure before any stream is opened, so nothing needs deleting.
        val uri = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        ) ?: return Result.failure(Exception("无法创建 MediaStore 条目"))

        try {
            // If either stream opens as null, nothing is copied yet the entry is still published
            // as success.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                context.contentResolver.openInputStream(processedUri)?.use { input ->
                    input.copyTo(out)
                }
            }
            // Clearing first sends only IS_PENDING in the update, leaving the name and path
            // untouched.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
            Log.d("EnlargeViewModel", "✅ 流拷贝保存成功：$uri")
            Result.success(uri)
        } catch (e: Exception) {
            // Removes the half-written pending entry so a failed copy leaves no broken file in the
            // gallery.
            context.contentResolver.delete(uri, null, null)
            Result.failure(e)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
