package com.app.aiimglarger.data.model

/** State of an online processing task as stored in history. */
enum class ProcessingStatus {
    WAITING,
    PROCESSING,
    SUCCESS,
    FAILED,
    CANCELLED
}
