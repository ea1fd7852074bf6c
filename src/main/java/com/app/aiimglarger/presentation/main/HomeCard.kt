package com.app.aiimglarger.presentation.main

import com.app.aiimglarger.data.model.PhotoAIType

/** One home card: its texts, the key of its background art, and the function it opens. */
data class HomeCard(
    val title: String,
    val description: String,
    val imageRes: String,
    val functionType: PhotoAIType
)
