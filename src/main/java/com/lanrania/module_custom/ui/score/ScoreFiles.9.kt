/*
 * Turns a score project into shareable image output: each part (or the whole score) gets a painted
 * scene, each scene is cut vertically into page-height slices that never split a system, and each
 * slice is rasterised to PNG at the requested width. The lazily built project/scene pairs are what
 * tie slicing to rendering, so scenes are computed once and reused. Export progress is reported
 * through a callback.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.min

// Export helpers: building per-part projects and their scenes, cutting scenes into page slices,
// writing a slice as a PNG image, and producing a content URI for an exported file.
class ScoreFiles {

    /**
     * A vertical band of one scene, in layout units from start to end, paired with the project it
     * belongs to.
     */
    private class Slice(
        val p: ScoreProject,
        val scene: ScorePainter.Scene,
        val start: Float,
        val end: Float
    )

    fun uri(context: Context, file: File): Uri {
        /**
         * FileProvider throws IllegalArgumentException when the file lies outside the paths
         * configured for this authority.
         */
        return FileProvider.getUriForFile(context, context.packageName + ".score.files", file)
    }

    // True when the link does not have both of its ends in the given set.
    private fun isDangling(ids: Set<Any?>, link: ScoreLink): Boolean =
        !ids.contains(link.start) || !ids.contains(link.end)

    private fun isLyric(link: ScoreLink): Boolean = link.kind == "lyric"

    // Maps audio synthesis progress into the 15..95 range of the overall export progress.
    private fun reportAudio(function: (Int, String) -> Unit, i: Int) {
        // Integer arithmetic: i=50 gives 50*80/100+15 = 55, and i=100 gives 95.
        function(i * 80 / 100 + 15, "合成音频 $i%")
    }

    /**
     * Reading value forces the lazy list, so scenes are built on first use and shared by later
     * callers.
     */
    private fun pairsOf(
        lazy: kotlin.Lazy<List<Pair<ScoreProject, ScorePainter.Scene>>>
    ): List<Pair<ScoreProject, ScorePainter.Scene>> = lazy.value

    private fun slicesOf(
        lazy: kotlin.Lazy<List<Pair<ScoreProject, ScorePainter.Scene>>>,
        f: Float
    ): List<Slice> {
        // Slices are produced part by part in order, and every slice refers to the project and
        // scene of its own part.
        return pairsOf(lazy).flatMap { (p, scene) ->
            require(ScoreLayout.header(p) <= f) {
                "标题或备注过长，无法完整排入当前页面，请缩短文本或改用 PDF"
            }
            // Sorting by system key keeps rows top to bottom, so y only moves downward.
            val rows = scene.segments.groupBy { it.system }.toSortedMap()
            val out = mutableListOf<Slice>()
            var y = 0f
            rows.forEach { (_, row) ->
                val t = row.minOf { it.bounds.top }
                val b = row.maxOf { it.bounds.bottom }
                // A single row taller than a page (with 0.1 units of slack) can never be placed,
                // so export fails instead of cutting the row.
                require(b - t <= 0.1f + f) {
                    "单个谱行过高，无法完整导出，请缩短歌词/文本、减少同屏声部或改用 PDF"
                }
                // A new slice starts at a row's top when that row would overrun the current page.
                // With f=100 and rows 0–40, 45–90 and 95–150, the third row closes slice 0..95 and
                // the next slice starts at 95.
                if (b - y > f && t > y) {
                    out += Slice(p, scene, y, t)
                    y = t
                }
            }
            // The remaining content becomes the final slice, capped at one page and at the scene
            // height.
            out += Slice(p, scene, y, min(scene.height, y + f))
            out
        }
    }

    private fun writeSlice(options: ScoreExportOptions, z: Boolean, slice: Slice, stream: OutputStream) {
        // An interrupted export thread stops here with an exception before any bitmap is
        // allocated.
        check(!Thread.currentThread().isInterrupted)
        // Layout coordinates are 390 units wide; scale them to the requested image width.
        val outH = ceil((slice.end - slice.start) * options.imageWidth / 390.0).toInt().coerceAtLeast(1)
        require(outH <= 8000) { "长图分片超出限制，请改用 PDF" }
        val bitmap = Bitmap.createBitmap(options.imageWidth, outH, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.save()
            // Shifting up by the slice start maps the slice top to pixel row 0, while the clip is
            // given in layout units.
            canvas.translate(0f, -slice.start * options.imageWidth / 390f)
            ScorePainter.draw(
                canvas,
                slice.p,
                options.imageWidth,
                z,
                options.firstBar,
                scene = slice.scene,
                clip = RectF(0f, slice.start, 390f, slice.end),
                options = options
            )
            canvas.restore()
            // The note is drawn after restore, in plain bitmap pixels: right-aligned at 96% of the
            // width, with its baseline 8px above the bottom, and cut to 90% of the width.
            if (options.copyright.isNotBlank()) {
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = options.imageWidth / 70f
                    color = 0xFF444444.toInt()
                    textAlign = Paint.Align.RIGHT
                }
                val text = TextUtils.ellipsize(
                    options.copyright,
                    paint,
                    options.imageWidth * 0.9f,
                    TextUtils.TruncateAt.END
                ).toString()
                canvas.drawText(text, options.imageWidth * 0.96f, outH - 8f, paint)
            }
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        } finally {
            // The bitmap is recycled even when drawing or compression throws.
            bitmap.recycle()
        }
    }

    private fun scenesOf(project: ScoreProject): List<Pair<ScoreProject, ScorePainter.Scene>> {
        return buildList {
            // When not all parts are shown, each part becomes its own single-part copy with the
            // part list emptied, so the painter sees only that part.
            val list = if (project.showAllParts) listOf(project) else project.parts().map { part ->
                project.copy(
                    parts = mutableListOf(),
                    name = part.name,
                    instrument = part.instrument,
                    bars = part.bars,
                    notation = part.notation,
                    showAllParts = false,
                    clef = part.clef,
                    tuning = part.tuning,
                    capo = part.capo
                )
            }
            for (p in list) {
                add(p to ScorePainter.scene(p))
            }
        }
    }

}
