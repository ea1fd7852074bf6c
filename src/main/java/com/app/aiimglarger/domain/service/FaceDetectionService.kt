/*
 * Detects up to five faces in a bitmap on the Default dispatcher and returns each as FaceData in
 * fractions of the image size. The bitmap is rescaled to an even width and copied to RGB_565. The
 * platform detector fills an array, and each face's eye midpoint and eye distance become FaceData,
 * with face width and height estimated as 2.2 and 3 times the eye distance.
 */
package com.app.aiimglarger.domain.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.media.FaceDetector
import com.app.aiimglarger.data.model.FaceData
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds faces with the platform's android.media.FaceDetector. */
class FaceDetectionService @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val MAX_FACES = 5
    }

    suspend fun detectFaces(bitmap: Bitmap): List<FaceData> = withContext(Dispatchers.Default) {
        // FaceDetector wants an RGB_565 bitmap of even width.
        val width = bitmap.width and 1.inv()
        val input = Bitmap.createScaledBitmap(bitmap, width, bitmap.height, true).copy(Bitmap.Config.RGB_565, false)
        val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        // findFaces returns how many slots it filled; unused slots stay null.
        val found = FaceDetector(width, input.height, MAX_FACES).findFaces(input, faces)
        val mid = PointF()
        // An empty list means no face was found. The one PointF is reused, since its values are
        // copied into each FaceData before the next face is read.
        faces.take(found).filterNotNull().map { face ->
            face.getMidPoint(mid)
            val eyes = face.eyesDistance()
            FaceData(
                centerX = mid.x / width,
                centerY = mid.y / input.height,
                eyesDistance = eyes / width,
                faceWidth = eyes * 2.2f / width,
                faceHeight = eyes * 3f / input.height
            )
        }
    }
}
