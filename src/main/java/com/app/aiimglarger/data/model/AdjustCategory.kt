/*
 * Lists the Adjust screen's tool groups in display order, each carrying the string resource id of
 * its label.
 */
package com.app.aiimglarger.data.model

import com.app.aiimglarger.R

/** The Adjust screen's tool groups. */
enum class AdjustCategory(val labelRes: Int) {
    LIGHT(R.string.adjust_feature_light),
    COLOR(R.string.adjust_feature_color),
    DETAIL(R.string.adjust_feature_detail),
    LUT(R.string.adjust_feature_lut),
    PRESET(R.string.adjust_feature_preset),
    MAGIC(R.string.adjust_feature_magic)
}
