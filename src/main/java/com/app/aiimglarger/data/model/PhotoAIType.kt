package com.app.aiimglarger.data.model

/**
 * Kind of processing a history record or a home function stands for; ALL is the history filter
 * that matches every kind.
 */
enum class PhotoAIType(val serialNumber: Int) {
    ALL(0),
    ENLARGER(1),
    UPSCALE(2),
    BATCH_UPSCALE(3),
    ENHANCE(4),
    SHARPEN(5),
    FILTER(6),
    RETOUCH(7)
}
