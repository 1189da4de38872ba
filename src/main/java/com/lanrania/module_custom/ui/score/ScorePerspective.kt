/*
 * Straightens a user-chosen quadrilateral in a bitmap into an upright rectangle. Corners come as
 * eight normalized x,y values, which valid() checks before rectify() scales them to pixels.
 * rectify() then maps them onto the output corners with a four-point Matrix and draws through a
 * grayscale/contrast color filter onto a white background.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

object ScorePerspective {
    // Corners must be normalized, turn the same way at every vertex and keep a minimal edge length
    fun valid(points: FloatArray): Boolean {
        if (points.size != 8 || points.any { !it.isFinite() || it !in 0f..1f }) return false
        // The cross product of each pair of consecutive edges must exceed .004, so every turn has
        // the same positive sign. Each edge must also be longer than .05 in normalized units.
        return (0 until 4).all {
            val j = (it + 1) % 4; val k = (it + 2) % 4
            (points[2 * j] - points[2 * it]) * (points[2 * k + 1] - points[2 * j + 1]) -
                (points[2 * j + 1] - points[2 * it + 1]) * (points[2 * k] - points[2 * j]) > .004f &&
                hypot((points[2 * j] - points[2 * it]).toDouble(), (points[2 * j + 1] - points[2 * it + 1]).toDouble()).toFloat() > .05f
        }
    }
    fun filter(contrast: Float, gray: Boolean): ColorMatrixColorFilter {
        // t keeps level 128 fixed. For example, with k=2, t=-128, so 200 maps to 272, which is
        // clamped to 255.
        val k = contrast.coerceIn(.5f, 2.5f); val t = 128f * (1f - k)
        // Saturation is removed first, and the contrast scale is concatenated after it.
        return ColorMatrixColorFilter(ColorMatrix().apply { if (gray) setSaturation(0f); postConcat(ColorMatrix(floatArrayOf(k, 0f, 0f, 0f, t, 0f, k, 0f, 0f, t, 0f, 0f, k, 0f, t, 0f, 0f, 0f, 1f, 0f))) })
    }
    fun rectify(bitmap: Bitmap, points: FloatArray, contrast: Float = 1f, gray: Boolean = false): Bitmap {
        // A failing check throws IllegalArgumentException with this message.
        require(valid(points)) { "四角不能交叉或过于接近，请重新调整" }
        val src = FloatArray(8) { points[it] * if (it % 2 == 0) bitmap.width else bitmap.height }
        fun d(a: Int, b: Int) = hypot((src[2 * a] - src[2 * b]).toDouble(), (src[2 * a + 1] - src[2 * b + 1]).toDouble()).toFloat()
        // Each side takes the longer of its two opposite edges, clamped to 1..2800 px. The dst
        // order makes corner 0 top-left and then runs clockwise.
        val w = (max(d(0, 1), d(3, 2))).roundToInt().coerceIn(1, 2800); val h = (max(d(0, 3), d(1, 2))).roundToInt().coerceIn(1, 2800)
        val dst = floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        // setPolyToPoly returns false when no mapping can be computed, which check turns into
        // IllegalStateException.
        val matrix = Matrix(); check(matrix.setPolyToPoly(src, 0, dst, 0, 4)) { "无法校正此四边形" }
        // The white fill shows wherever the mapped source leaves the output uncovered.
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { out ->
            Canvas(out).apply { drawColor(android.graphics.Color.WHITE)
                drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = filter(contrast, gray) }) }
        }
    }
}
