/*
 * Gives each preset group its label string id. presets.json names categories by these constant
 * names, and an unknown name makes FilterCategory.valueOf throw while the presets load.
 */
package com.app.aiimglarger.data.model

import com.app.aiimglarger.R

/** Groups of filter presets; ALL shows every preset. */
enum class FilterCategory(val stringResId: Int) {
    ALL(R.string.filter_cat_all),
    BASIC(R.string.filter_cat_basic),
    CINEMATIC(R.string.filter_cat_cinematic),
    DETAIL(R.string.filter_cat_detail),
    FILM(R.string.filter_cat_film),
    INSTAGRAM(R.string.filter_cat_instagram),
    MONOCHROME(R.string.filter_cat_monochrome),
    PORTRAIT(R.string.filter_cat_portrait)
}
