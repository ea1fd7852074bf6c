/*
 * Reads colour looks from the bundled filters/luts.json asset and applies them to bitmaps. The
 * list is parsed on first access and then shared by getAllLUTs and getLUTsByCategory. applyLUT
 * treats each look's 12 numbers as three rows, each holding red, green and blue weights plus an
 * offset.
 */
package com.app.aiimglarger.domain.service

import android.content.Context
import android.graphics.Bitmap
import com.app.aiimglarger.data.model.LUTItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import org.json.JSONArray

/** The colour looks in assets/filters/luts.json and their application to a bitmap. */
class LUTManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val luts: List<LUTItem> by lazy {
        val json = JSONArray(context.assets.open("filters/luts.json").bufferedReader().use { it.readText() })
        (0 until json.length()).map { i ->
            val o = json.getJSONObject(i)
            // getDouble throws when a matrix has fewer than 12 numbers; any numbers past the
            // twelfth are ignored.
            val m = o.getJSONArray("matrix")
            LUTItem(
                id = o.getString("id"),
                name = o.getString("name"),
                category = o.getString("category"),
                defaultIntensity = o.getDouble("defaultIntensity").toFloat(),
                matrix = FloatArray(12) { m.getDouble(it).toFloat() }
            )
        }
    }

    fun getAllLUTs(): List<LUTItem> = luts

    fun getLUTsByCategory(category: String): List<LUTItem> = luts.filter { it.category.equals(category, ignoreCase = true) }

    /** A new bitmap: the look applied, blended with the input by intensity (0..1). */
    fun applyLUT(bitmap: Bitmap, lut: LUTItem, intensity: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val m = lut.matrix
        // Intensity outside 0..1 is clamped, so 0 keeps the original colours and 1 gives the full
        // look.
        val k = intensity.coerceIn(0f, 1f)
        for (i in px.indices) {
            val p = px[i]
            val r = ((p shr 16) and 0xff) / 255f
            val g = ((p shr 8) and 0xff) / 255f
            val b = (p and 0xff) / 255f
            // Row n reads entries 4n..4n+3. With r=0.5, mapped=0.8 and k=0.5, the red channel
            // becomes 0.65*255+0.5=166.25, which is stored as 166.
            val out = IntArray(3) { row ->
                val mapped = m[row * 4] * r + m[row * 4 + 1] * g + m[row * 4 + 2] * b + m[row * 4 + 3]
                val orig = if (row == 0) r else if (row == 1) g else b
                ((orig + (mapped - orig) * k) * 255f + 0.5f).toInt().coerceIn(0, 255)
            }
            // Alpha is kept from the input pixel.
            px[i] = (p and 0xff000000.toInt()) or (out[0] shl 16) or (out[1] shl 8) or out[2]
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
