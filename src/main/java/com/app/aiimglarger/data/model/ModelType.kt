package com.app.aiimglarger.data.model

import com.app.aiimglarger.R

/** Where an image is processed: on the device or by the online service. */
enum class ModelType(val labelRes: Int) {
    OFFLINE(R.string.model_type_offline),
    ONLINE(R.string.model_type_online)
}
