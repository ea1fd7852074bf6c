/*
 * Holds a possibly downscaled bitmap and the image's full pixel dimensions.
 */
package com.app.aiimglarger.presentation.enlarge

import android.graphics.Bitmap

internal data class ImageResult(val bitmap: Bitmap?, val realW: Int, val realH: Int)
