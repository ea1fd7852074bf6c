package com.app.aiimglarger.data.model

/** Pixel size of an image. */
data class ImageSize(val width: Int, val height: Int)
