package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setSaveToGallery preference.
 */
internal fun MutablePreferences.setSaveToGalleryEdit(saveToGallery: Boolean) {
    set(PreferencesManager.KEY_SAVE_TO_GALLERY, saveToGallery)
}
