package com.app.aiimglarger.data.model

/** File format of an enlargement's output. */
enum class ImageFormat {
    PNG
}
