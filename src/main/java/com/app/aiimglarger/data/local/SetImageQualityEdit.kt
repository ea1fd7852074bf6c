package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setImageQuality preference.
 */
internal fun MutablePreferences.setImageQualityEdit(quality: Int) {
    set(PreferencesManager.KEY_IMAGE_QUALITY, quality)
}
