/*
 * Renders the Adjust sliders onto a bitmap and returns a new immutable ARGB_8888 bitmap.
 * applyAdjustments reads every pixel and builds a 3×3 box blur if needed. Each pixel then runs
 * three stages in a fixed order: detail against the blurred value, light per channel on a 0..1
 * scale, then colour, red hue and vignette across the three channels. Only the final write clamps
 * to 0..255, so intermediate values may leave 0..1. Each pixel's alpha is carried through
 * unchanged.
 */
package com.app.aiimglarger.domain.processor

import android.content.Context
import android.graphics.Bitmap
import com.app.aiimglarger.data.model.ImageAdjustParameters
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Applies the Adjust sliders to a bitmap, as pixel operations on a copy: light (exposure,
 * brightness, highlights, shadows, whites, blacks), colour (saturation, vibrance, temperature,
 * tint, red hue) and detail (clarity, textures, sharpness, dehaze, denoise, vignette).
 */
class ImageAdjustProcessor @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** Nothing is cached between calls; kept for the callers that free memory through it. */
    fun clearCache() {}

    fun applyAdjustments(bitmap: Bitmap, params: ImageAdjustParameters): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val src = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        if (!params.hasAnyAdjustments()) return bitmap.copy(Bitmap.Config.ARGB_8888, false)
        // Neighbourhood operations work against a 3×3 box blur of the input.
        val needsBlur = params.clarity != 0f || params.textures != 0f || params.sharpness != 0f || params.denoise != 0f
        // Without a detail slider, blur is src itself, so m equals v and the detail terms add
        // nothing.
        val blur = if (needsBlur) boxBlur(src, w, h) else src
        val out = IntArray(w * h)
        // Exposure is in stops: exposure 1 doubles each channel and −1 halves it.
        val gain = 2f.pow(params.exposure)
        val cx = w / 2f
        val cy = h / 2f
        // maxDist runs from the centre to a corner, so the vignette distance d runs from 0 to 1.
        val maxDist = sqrt(cx * cx + cy * cy)
        val rgb = FloatArray(3)
        for (i in src.indices) {
            val p = src[i]
            val b = blur[i]
            for (c in 0..2) {
                val shift = 16 - 8 * c
                var v = ((p shr shift) and 0xff) / 255f
                val m = ((b shr shift) and 0xff) / 255f
                // detail: push away from (or towards) the local mean
                v += (v - m) * (params.sharpness * 1.5f + params.textures + params.clarity * 0.8f)
                // Negative denoise is ignored; denoise 1 replaces v with the blurred value.
                v += (m - v) * params.denoise.coerceAtLeast(0f)
                // light
                v *= gain
                v += params.brightness * 0.25f
                // Highlights act only above 0.5 and shadows only below it. Example: v 0.8 with
                // highlights 1 gives 0.8 + 0.25 × 0.3 × 2 = 0.95.
                v += params.highlights * 0.25f * (v - 0.5f).coerceAtLeast(0f) * 2f
                v += params.shadows * 0.25f * (0.5f - v).coerceAtLeast(0f) * 2f
                // The whites term grows with v² and the blacks term with (1 − v)², so each acts
                // most at its own end of the range.
                v += params.whites * 0.15f * v * v
                v += params.blacks * 0.15f * (1f - v) * (1f - v)
                // Dehaze stretches contrast around 0.5 by up to 40% and lowers the level by 0.05
                // per unit. Example: dehaze 1 and v 0.8 give 0.3 × 1.4 + 0.5 − 0.05 = 0.87.
                v = (v - 0.5f) * (1f + params.dehaze * 0.4f) + 0.5f - params.dehaze * 0.05f
                rgb[c] = v
            }
            // colour
            rgb[0] += params.temperature * 0.1f
            // Temperature raises red and lowers blue by 0.1 per unit; tint lowers green.
            rgb[2] -= params.temperature * 0.1f
            rgb[1] -= params.tint * 0.1f
            val luma = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]
            val chroma = maxOf(rgb[0], rgb[1], rgb[2]) - minOf(rgb[0], rgb[1], rgb[2])
            // Chroma is scaled around luma. Vibrance adds more to pixels with little chroma.
            // Example: vibrance 1 with chroma 0.2 gives a scale of 1.8, while saturation −1 with
            // the other terms at 0 gives grey.
            val satScale = 1f + params.saturation + params.dehaze * 0.2f + params.vibrance * (1f - chroma.coerceIn(0f, 1f))
            for (c in 0..2) rgb[c] = luma + (rgb[c] - luma) * satScale
            // Only pixels where red is strictly the largest channel are turned.
            if (params.redhueoffset != 0f && rgb[0] > rgb[1] && rgb[0] > rgb[2]) {
                // turn reds towards orange (positive) or magenta (negative)
                val redness = rgb[0] - maxOf(rgb[1], rgb[2])
                // Positive offsets raise green by half the redness times the offset. Negative
                // offsets raise blue, since both factors of the subtracted term then have opposite
                // signs.
                if (params.redhueoffset > 0) rgb[1] += redness * params.redhueoffset * 0.5f
                else rgb[2] -= redness * params.redhueoffset * 0.5f
            }
            if (params.vignette != 0f) {
                // Pixel coordinates are recovered from the flat index, relative to the image
                // centre.
                val x = i % w - cx
                val y = i / w - cy
                val d = sqrt(x * x + y * y) / maxDist
                // Example: vignette 1 at a corner (d 1) gives f 0.4; negative values lighten the
                // edges instead.
                val f = 1f - params.vignette * d * d * 0.6f
                for (c in 0..2) rgb[c] *= f
            }
            out[i] = (p and 0xff000000.toInt()) or (channel(rgb[0]) shl 16) or (channel(rgb[1]) shl 8) or channel(rgb[2])
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Scales back from 0..1, rounds half up and clamps.
     */
    private fun channel(v: Float): Int = (v * 255f + 0.5f).toInt().coerceIn(0, 255)

    /**
     * n counts only the in-bounds neighbours: 4 at a corner, 6 on an edge, 9 inside. The output
     * alpha is forced opaque, but only RGB is read.
     */
    private fun boxBlur(src: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var r = 0; var g = 0; var b = 0; var n = 0
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx
                val yy = y + dy
                if (xx in 0 until w && yy in 0 until h) {
                    val p = src[yy * w + xx]
                    r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff; n++
                }
            }
            out[y * w + x] = (0xff shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
        }
        return out
    }
}
