package com.app.aiimglarger.data.model

/**
 * One face, as fractions of the image's width and height so it fits any copy of the image: the
 * point between the eyes, the distance between the eyes, and the face's width and height.
 */
data class FaceData(
    val centerX: Float,
    val centerY: Float,
    val eyesDistance: Float,
    val faceWidth: Float,
    val faceHeight: Float
)
