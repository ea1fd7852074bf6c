/*
 * Loads filter presets from assets/filters/presets.json once, on first use, and serves them by
 * category and as slider values. Each JSON object becomes a FilterPreset. Its category must match
 * a FilterCategory name, and its params object is read field by field into ImageAdjustParameters,
 * with missing fields becoming 0. applyPreset merges a preset into the current sliders, scaled by
 * an intensity.
 */
package com.app.aiimglarger.domain.service

import android.content.Context
import com.app.aiimglarger.data.model.FilterCategory
import com.app.aiimglarger.data.model.FilterPreset
import com.app.aiimglarger.data.model.ImageAdjustParameters
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

/** The presets in assets/filters/presets.json: named slider values by category. */
class FilterPresetManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * lazy parses on first access and is synchronized by default. A missing file, malformed JSON,
     * an unknown category or a missing id, name, defaultIntensity or params throws to the caller,
     * and the next access tries again.
     */
    private val allPresets: List<FilterPreset> by lazy {
        val json = JSONArray(context.assets.open("filters/presets.json").bufferedReader().use { it.readText() })
        (0 until json.length()).map { i ->
            val o = json.getJSONObject(i)
            FilterPreset(
                id = o.getString("id"),
                name = o.getString("name"),
                category = FilterCategory.valueOf(o.getString("category")),
                defaultIntensity = o.getDouble("defaultIntensity").toFloat(),
                values = parameters(o.getJSONObject("params"))
            )
        }
    }

    private fun parameters(p: JSONObject): ImageAdjustParameters {
        // optDouble gives 0.0 for a missing or non-numeric field, so that slider reads as unused
        // by the preset.
        fun f(name: String) = p.optDouble(name, 0.0).toFloat()
        return ImageAdjustParameters(
            exposure = f("exposure"), brightness = f("brightness"), highlights = f("highlights"),
            shadows = f("shadows"), whites = f("whites"), blacks = f("blacks"), saturation = f("saturation"),
            vibrance = f("vibrance"), temperature = f("temperature"), tint = f("tint"),
            redhueoffset = f("redhueoffset"), clarity = f("clarity"), textures = f("textures"),
            sharpness = f("sharpness"), dehaze = f("dehaze"), denoise = f("denoise"), vignette = f("vignette")
        )
    }

    /**
     * Returns the same parsed list on every call.
     */
    fun getPresets(): List<FilterPreset> = allPresets

    /** Presets of the category with this name; ALL gives every preset. */
    fun getPresets(category: String): List<FilterPreset> =
        if (category == FilterCategory.ALL.name) allPresets else allPresets.filter { it.category.name == category }

    /**
     * ALL comes first, then each category in the order it first appears in the file, each only
     * once; categories without presets are left out.
     */
    fun getAvailableCategories(): List<FilterCategory> =
        listOf(FilterCategory.ALL) + allPresets.map { it.category }.distinct()

    /**
     * base with every slider the preset uses set to the preset's value times intensity; sliders
     * it doesn't use keep base's value.
     */
    fun applyPreset(preset: FilterPreset, intensity: Float, base: ImageAdjustParameters): ImageAdjustParameters {
        val v = preset.values
        // A preset value of exactly 0 counts as unused, so a preset never resets a slider to 0.
        // Example: preset saturation 0.4 at intensity 0.5 over base 0.1 gives 0.2, while a preset
        // vignette of 0 keeps base's 0.3.
        fun pick(value: Float, current: Float) = if (value != 0f) value * intensity else current
        return base.copy(
            exposure = pick(v.exposure, base.exposure), brightness = pick(v.brightness, base.brightness),
            highlights = pick(v.highlights, base.highlights), shadows = pick(v.shadows, base.shadows),
            whites = pick(v.whites, base.whites), blacks = pick(v.blacks, base.blacks),
            saturation = pick(v.saturation, base.saturation), vibrance = pick(v.vibrance, base.vibrance),
            temperature = pick(v.temperature, base.temperature), tint = pick(v.tint, base.tint),
            redhueoffset = pick(v.redhueoffset, base.redhueoffset), clarity = pick(v.clarity, base.clarity),
            textures = pick(v.textures, base.textures), sharpness = pick(v.sharpness, base.sharpness),
            dehaze = pick(v.dehaze, base.dehaze), denoise = pick(v.denoise, base.denoise),
            vignette = pick(v.vignette, base.vignette)
        )
    }
}
