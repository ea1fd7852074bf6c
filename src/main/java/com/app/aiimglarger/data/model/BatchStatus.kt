package com.app.aiimglarger.data.model

/** State of one image in a batch. */
enum class BatchStatus {
    PENDING,
    PROCESSING,
    COMPLETED,
    FAILED,
    CANCELLED
}
