/*
 * Retouches one face in a bitmap and returns a new bitmap, leaving the input as it was.
 * applyBeautyEffects reads every pixel into an array and applies the geometric warps first: face
 * slimming, then each eye. It then makes one pass that blends skin changes into an elliptical face
 * mask and colour changes into masks for the eyes, brows and lips. Every region is placed by
 * FaceData fractions scaled to this bitmap's size, and weight fades each mask over its rim, so
 * edits blend out instead of ending at a hard edge. The helpers are pure functions over IntArray
 * pixels.
 */
package com.app.aiimglarger.domain.processor

import android.content.Context
import android.graphics.Bitmap
import com.app.aiimglarger.data.model.BeautyParameters
import com.app.aiimglarger.data.model.FaceData
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Retouches a face, as pixel operations on a copy placed by FaceData: skin smoothing, brightening,
 * even tone and lifted shadows over the face; slimming and eye enlarging as local warps; brighter
 * eyes, denser brows and more saturated lips at their places in the face.
 */
class BeautyProcessorNew @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** Nothing is cached between calls; kept for the callers that free memory through it. */
    fun clearCache() {}

    fun applyBeautyEffects(bitmap: Bitmap, params: BeautyParameters, faceData: FaceData): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        var px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        // With every slider at 0 the result is an immutable ARGB_8888 copy, so callers always get
        // a new bitmap.
        if (!params.hasAnyAdjustment()) return bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val cx = faceData.centerX * w
        // The face ellipse centre sits 10% of the face height below the eye midpoint. Example:
        // centerY 0.4, faceHeight 0.3 and h 1000 give cy = 400 + 30 = 430.
        val cy = faceData.centerY * h + faceData.faceHeight * h * 0.1f
        val rx = faceData.faceWidth * w / 2f
        val ry = faceData.faceHeight * h / 2f
        // eyeDx is half the eye distance in pixels, so each eye sits eyeDx left or right of
        // centerX. eyeR, 35% of the whole eye distance, sizes the eye, brow and eye-warp regions.
        val eyeDx = faceData.eyesDistance * w / 2f
        val eyeY = faceData.centerY * h
        val eyeR = faceData.eyesDistance * w * 0.35f

        // Slimming warps a circle of radius 1.2 rx, centred 0.3 ry below the face centre, only
        // horizontally. Its strength is negative, so pixels are sampled from farther out and the
        // content draws towards the centre line; faceSlimming 1 gives strength -0.25.
        if (params.faceSlimming > 0f) px = warp(px, w, h, cx, cy + ry * 0.3f, rx * 1.2f, -params.faceSlimming * 0.25f, horizontalOnly = true)
        // bothEyes adds to each side, and the sum is not capped. Example: leftEye 0.5 plus
        // bothEyes 0.5 gives 1 × 0.3 = 0.3, so at the eye centre pixels are sampled from 0.7 of
        // their distance, which enlarges the eye.
        val left = params.leftEye + params.bothEyes
        val right = params.rightEye + params.bothEyes
        // Each warp reads the result of the one before, so the face is slimmed before the eyes are
        // enlarged.
        if (left > 0f) px = warp(px, w, h, faceData.centerX * w - eyeDx, eyeY, eyeR * 1.6f, left * 0.3f, horizontalOnly = false)
        if (right > 0f) px = warp(px, w, h, faceData.centerX * w + eyeDx, eyeY, eyeR * 1.6f, right * 0.3f, horizontalOnly = false)

        // The blur is built only when smoothing or toneUniformity is above 0. Otherwise blur is px
        // itself, and both terms that read it are multiplied by 0.
        val blur = if (params.smoothing > 0f || params.toneUniformity > 0f) boxBlur(px, w, h, 2) else px
        // The mean colour is taken over pixels strictly inside the face ellipse, after the warps.
        // When none are inside, n stays 0, the means stay 0 and every face weight is 0, so the
        // means go unused.
        var meanR = 0f; var meanG = 0f; var meanB = 0f; var n = 0
        for (y in 0 until h) for (x in 0 until w) if (inEllipse(x, y, cx, cy, rx, ry) < 1f) {
            val p = px[y * w + x]; meanR += (p shr 16) and 0xff; meanG += (p shr 8) and 0xff; meanB += p and 0xff; n++
        }
        if (n > 0) { meanR /= n; meanG /= n; meanB /= n }
        val out = IntArray(w * h)
        val rgb = FloatArray(3)
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val p = px[i]
            rgb[0] = ((p shr 16) and 0xff).toFloat(); rgb[1] = ((p shr 8) and 0xff).toFloat(); rgb[2] = (p and 0xff).toFloat()
            // face is 1 in the inner 70% of the ellipse and falls to 0 at its edge; every skin
            // step below is scaled by it.
            val face = weight(inEllipse(x, y, cx, cy, rx, ry))
            if (face > 0f) {
                val b = blur[i]
                val blurred = floatArrayOf(((b shr 16) and 0xff).toFloat(), ((b shr 8) and 0xff).toFloat(), (b and 0xff).toFloat())
                val mean = floatArrayOf(meanR, meanG, meanB)
                // Each step pulls v towards a target by slider × face. Smoothing pulls towards the
                // blur. toneUniformity, at half strength, pulls towards the face mean plus 30% of
                // the blur's offset from it. Brightening, at a quarter, pulls towards white.
                // shadowLightening, at 0.6, lifts only values below 128. Example: v 60,
                // shadowLightening 1, face 1 gives 60 + 68 × 0.6 = 100.8.
                for (c in 0..2) {
                    var v = rgb[c]
                    v += (blurred[c] - v) * params.smoothing * face
                    v += (mean[c] + (blurred[c] - mean[c]) * 0.3f - v) * params.toneUniformity * 0.5f * face
                    v += (255f - v) * params.brightening * 0.25f * face
                    v += (128f - v).coerceAtLeast(0f) * params.shadowLightening * 0.6f * face
                    rgb[c] = v
                }
            }
            // Each eye mask is an ellipse eyeR wide and 0.6 eyeR tall. Taking the larger of the
            // two weights keeps overlapping masks from adding up.
            val eyes = maxOf(
                weight(inEllipse(x, y, faceData.centerX * w - eyeDx, eyeY, eyeR, eyeR * 0.6f)),
                weight(inEllipse(x, y, faceData.centerX * w + eyeDx, eyeY, eyeR, eyeR * 0.6f))
            )
            // Eye brightening pulls each channel towards white by up to 30% × slider.
            if (eyes > 0f && params.eyeBrightening > 0f) for (c in 0..2) rgb[c] += (255f - rgb[c]) * params.eyeBrightening * 0.3f * eyes
            // The brow ellipses sit 1.1 eyeR above each eye, 1.2 eyeR wide and 0.35 eyeR tall.
            val brows = maxOf(
                weight(inEllipse(x, y, faceData.centerX * w - eyeDx, eyeY - eyeR * 1.1f, eyeR * 1.2f, eyeR * 0.35f)),
                weight(inEllipse(x, y, faceData.centerX * w + eyeDx, eyeY - eyeR * 1.1f, eyeR * 1.2f, eyeR * 0.35f))
            )
            // Darkens by multiplying each channel. Example: browDensity 1 and full weight turn 200
            // into 200 × 0.6 = 120.
            if (brows > 0f && params.browDensity > 0f) for (c in 0..2) rgb[c] *= 1f - params.browDensity * 0.4f * brows
            // The lip ellipse is centred 1.1 ry below the eye line, with half-width 0.9 eyeDx and
            // half-height 0.18 ry.
            val lips = weight(inEllipse(x, y, faceData.centerX * w, eyeY + ry * 1.1f, eyeDx * 0.9f, ry * 0.18f))
            if (lips > 0f && params.lipSaturation > 0f) {
                // Saturation scales each channel's distance from the BT.601 luma. Example:
                // lipSaturation 1, full weight, R 200 and luma 150 give 150 + 50 × 2 = 250.
                val luma = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]
                for (c in 0..2) rgb[c] = luma + (rgb[c] - luma) * (1f + params.lipSaturation * lips)
            }
            // Keeps the source pixel's alpha and packs the rounded, clamped channels.
            out[i] = (p and 0xff000000.toInt()) or (channel(rgb[0]) shl 16) or (channel(rgb[1]) shl 8) or channel(rgb[2])
        }
        // createBitmap from an int array returns an immutable bitmap.
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Normalised elliptic distance: below 1 inside. */
    private fun inEllipse(x: Int, y: Int, cx: Float, cy: Float, rx: Float, ry: Float): Float {
        // For a zero or negative radius this returns MAX_VALUE, so weight gives 0 and the region
        // has no effect.
        if (rx <= 0f || ry <= 0f) return Float.MAX_VALUE
        val dx = (x - cx) / rx
        val dy = (y - cy) / ry
        return sqrt(dx * dx + dy * dy)
    }

    /** Full inside, fading out over the rim. */
    private fun weight(d: Float): Float = if (d >= 1f) 0f else if (d < 0.7f) 1f else (1f - d) / 0.3f

    /**
     * Rounds half up and clamps to 0..255, because the steps above can leave values outside that
     * range.
     */
    private fun channel(v: Float) = (v + 0.5f).toInt().coerceIn(0, 255)

    /** Moves pixels within radius away from (strength > 0) or towards (< 0) the centre. */
    private fun warp(src: IntArray, w: Int, h: Int, cx: Float, cy: Float, radius: Float, strength: Float, horizontalOnly: Boolean): IntArray {
        // Pixels outside the radius keep their values. Samples are always read from src, so pixels
        // already written never feed later ones.
        val out = src.copyOf()
        // A radius of 1 pixel or less returns an unchanged copy.
        if (radius <= 1f) return out
        for (y in 0 until h) for (x in 0 until w) {
            val dx = x - cx
            val dy = y - cy
            val d = sqrt(dx * dx + dy * dy) / radius
            if (d >= 1f) continue
            // f is the fraction of the distance to sample from. Example: strength 0.3 gives f 0.7
            // at the centre, and at d 0.5 it gives 1 − 0.3 × e^(−0.75) ≈ 0.86.
            val f = 1f - strength * exp(-d * d * 3f)
            // toInt truncates, giving nearest-neighbour sampling, and the clamp keeps samples
            // inside the image.
            val sx = (cx + dx * f).toInt().coerceIn(0, w - 1)
            val sy = if (horizontalOnly) y else (cy + dy * f).toInt().coerceIn(0, h - 1)
            out[y * w + x] = src[sy * w + sx]
        }
        return out
    }

    /**
     * Averages a (2r+1)² window that is clipped at the borders, and n counts only the pixels
     * inside the image. With r 2, each pixel reads up to 25 others.
     */
    private fun boxBlur(src: IntArray, w: Int, h: Int, r: Int): IntArray {
        val out = IntArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var rr = 0; var gg = 0; var bb = 0; var n = 0
            for (yy in maxOf(0, y - r)..minOf(h - 1, y + r)) for (xx in maxOf(0, x - r)..minOf(w - 1, x + r)) {
                val p = src[yy * w + xx]
                rr += (p shr 16) and 0xff; gg += (p shr 8) and 0xff; bb += p and 0xff; n++
            }
            // Alpha is forced opaque; callers read only the RGB of the blurred pixels.
            out[y * w + x] = (0xff shl 24) or ((rr / n) shl 16) or ((gg / n) shl 8) or (bb / n)
        }
        return out
    }
}
