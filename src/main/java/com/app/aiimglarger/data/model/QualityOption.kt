package com.app.aiimglarger.data.model

/** Output quality of an enlargement. */
enum class QualityOption {
    HIGH
}
