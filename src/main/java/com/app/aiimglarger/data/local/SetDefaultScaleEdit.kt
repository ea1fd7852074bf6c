package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setDefaultScale preference.
 */
internal fun MutablePreferences.setDefaultScaleEdit(scale: Int) {
    set(PreferencesManager.KEY_DEFAULT_SCALE, scale)
}
