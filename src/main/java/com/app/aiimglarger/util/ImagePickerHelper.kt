package com.app.aiimglarger.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/**
 * Makes the file the camera writes into, shared through the app's FileProvider, and remembers it
 * so MainActivity can read it back once the capture succeeds.
 */
class ImagePickerHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private var lastCameraUri: Uri? = null

    fun createTempCameraUri(): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            .also { lastCameraUri = it }
    }

    fun getLastCameraUri(): Uri? = lastCameraUri
}
