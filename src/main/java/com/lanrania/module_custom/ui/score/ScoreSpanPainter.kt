/*
 * Builds the per-row geometry of ties, slurs and lyric lines and draws them with ending brackets
 * and part-group braces onto a canvas. curves turns each link that touches a visible row into one
 * Curve per system it crosses, and draw strokes those Curves with a single shared Paint. Ending
 * brackets and group brackets are drawn after the curves, so they sit on top. The scene index from
 * ScorePainter.Scene supplies note positions and segment bounds for all of it.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import kotlin.math.hypot

object ScoreSpanPainter {
    /** 连线/歌词线在单行内的一段：二次贝塞尔曲线或直线。 */
    data class Curve(
        val link: Int,
        val part: Int,
        val system: Int,
        val start: PointF,
        val end: PointF,
        val control: PointF,
        val first: Boolean,
        val last: Boolean,
        val straight: Boolean,
    ) {
        /**
         * t runs from 0 at start to 1 at end; straight curves use linear interpolation and ignore
         * control.
         */
        fun at(t: Float): PointF {
            val u = 1f - t
            return if (straight) {
                PointF(start.x * u + end.x * t, start.y * u + end.y * t)
            } else {
                PointF(
                    u * u * start.x + 2f * u * t * control.x + t * t * end.x,
                    u * u * start.y + 2f * u * t * control.y + t * t * end.y,
                )
            }
        }

        /**
         * Approximates the shortest distance by sampling 25 points at t = 0, 1/24, …, 1 rather
         * than solving exactly.
         */
        fun distance(x: Float, y: Float) = (0..24).minOf {
            val p = at(it / 24f)
            hypot(p.x - x, p.y - y)
        }

        fun path() = Path().apply {
            moveTo(start.x, start.y)
            if (straight) lineTo(end.x, end.y)
            else quadTo(control.x, control.y, end.x, end.y)
        }
    }

    /**
     * rows defaults to every row of the scene index.
     */
    fun curves(
        p: ScoreProject,
        scene: ScorePainter.Scene,
        rows: List<ScoreSceneIndex.Row> = scene.index(p).rows,
    ): List<Curve> = buildList {
        val ix = scene.index(p)
        rows.forEach { row ->
            val raw = p.links.mapIndexedNotNull { i, _ ->
                val link = p.links[i]
                val a = ix.notes[link.start]; val b = ix.notes[link.end]
                // Links with an unindexed end note, or with an end note in another part, are
                // skipped for this row.
                if (a == null || b == null || a.segment.part != row.part || b.segment.part != row.part) return@mapIndexedNotNull null
                val s = a.segment.system; val e = b.segment.system
                // Keeps a link on every system it crosses; a link from system 1 to 3 yields a
                // piece on row 2 too.
                if (row.system in s..e) Triple(i, a, b) else null
            }
            // 歌词线不占连线槽位
            val solid = raw.filter { p.links[it.first].kind != "lyric" }
            // Each link's lane range runs from its start note's x to its end note's x. A side that
            // continues off the row is widened to 0 or 390, so the continuing piece clashes with
            // the others there.
            val lanes = ScoreLinkLanes.assign(solid.map { s ->
                val f = if (row.system == s.second.segment.system) s.second.point.x.toInt() else 0
                val l = if (row.system == s.third.segment.system) s.third.point.x.toInt() else 390
                f..l
            })
            raw.forEach { t ->
                val (i, a, b) = t
                val l = p.links[i].layout ?: ScoreSpanLayout()
                val seg = row.segments.first()
                val verse = (p.links[i].verse ?: 1).coerceIn(1, 4)
                val lyric = p.links[i].kind == "lyric"
                val sa = row.system == a.segment.system; val sb = row.system == b.segment.system
                // Lyric lines use the verse baseline of whichever end note is on this row.
                // Above-side links rise 10 per lane, so lane 2 sits at linkY − 20. Below-side
                // links hang under the staff. offsetY applies to all three.
                val y = when {
                    lyric -> when {
                        sa -> a.lyricYs.getOrElse(verse - 1) { a.lyricY }
                        !sb -> seg.bounds.top + seg.baseline + 40f + seg.lowSpace + seg.verseHeights.take(verse - 1).sum()
                        else -> b.lyricYs.getOrElse(verse - 1) { b.lyricY }
                    }
                    // 上方连线按分配的槽位逐层上移
                    l.side >= 0 -> seg.bounds.top + seg.linkY - lanes[solid.indexOf(t)] * 10
                    else -> seg.bounds.top + seg.baseline + 22f + seg.nativeLowSpace
                } + l.offsetY
                // An end that continues off this row stops 3 units inside the row's outer segment
                // edge.
                val x1 = if (sa) a.point.x else row.segments.minOf { it.bounds.left } + 3f
                val x2 = if (sb) b.point.x else row.segments.maxOf { it.bounds.right } - 3f
                val s = PointF(x1, y); val e = PointF(x2, y)
                // The control point is centred and lifted by arch above or below; first and last
                // record whether the real ends fall on this row.
                add(Curve(
                    i, row.part, row.system, s, e,
                    PointF((s.x + e.x) / 2f, y + if (l.side >= 0) -l.arch else l.arch), sa, sb, lyric,
                ))
            }
        }
    }

    fun draw(canvas: Canvas, p: ScoreProject, scene: ScorePainter.Scene, rows: List<ScoreSceneIndex.Row>) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xff252019.toInt(); style = Paint.Style.STROKE; strokeWidth = 1f
        }
        // Only Curves whose part and system match a passed row are stroked.
        val vis = rows.map { it.part to it.system }.toSet()
        curves(p, scene, rows).forEach { c ->
            if (c.part to c.system in vis) canvas.drawPath(c.path(), paint)
        }
        // Segments sharing an ending range share one bracket, spanning the first to the last
        // segment on this row.
        rows.forEach { row ->
            row.segments.filter { p.bars.getOrNull(it.bar)?.endingPasses?.isNotEmpty() == true }
                .groupBy { ScoreSpanEditing.endingRange(p, it.bar) }.forEach { (range, items) ->
                    val first = items.first(); val last = items.last()
                    val bar = p.bars[range.first]
                    val y = first.bounds.top + 17f + bar.endingOffset
                    val x1 = first.bounds.left; val x2 = last.bounds.right
                    canvas.drawLine(x1, y, x2, y, paint)
                    // The left hook appears only where the ending truly begins, not on a
                    // continuation row.
                    if (first.bar == range.first && first.from == 0) canvas.drawLine(x1, y, x1, y + 7f, paint)
                    if (last.bar == range.last && !last.continuesAfter) canvas.drawLine(x2, y, x2, y + 7f, paint)
                    // paint is shared, so the fill style and text size are switched for the label
                    // and stroke is restored afterwards.
                    paint.style = Paint.Style.FILL
                    paint.textSize = 8f
                    // The label is the pass list plus ".", with 续 appended on rows after the
                    // ending's first bar.
                    canvas.drawText(bar.endingPasses.joinToString(",") + "." + if (first.bar > range.first) "续" else "", x1 + 3f, y - 2f, paint)
                    paint.style = Paint.Style.STROKE
                }
        }
        // Group brackets are drawn once per distinct system and only when all parts are shown.
        if (p.showAllParts) rows.map { it.system }.distinct().forEach { sys ->
            val systemRows = scene.index(p).systems[sys].orEmpty()
            ScoreSpanEditing.groups(p).filter { it.style != "none" }.forEach { g ->
                val parts = ScoreSpanEditing.groupParts(p, g)
                val hit = systemRows.filter { it.part in parts }
                // A group needs at least two of its parts on the system to get a bracket.
                if (hit.size < 2) return@forEach
                val a = hit.minBy { it.top }; val b = hit.maxBy { it.bottom }
                val seg = a.segments.first(); val segb = b.segments.first()
                val y1 = seg.bounds.top + seg.baseline - 24f
                val y2 = segb.bounds.top + segb.baseline + 4f
                val x = g.offsetX + 50f
                val path = Path()
                // The square bracket ends in 5-unit ticks pointing right; any other style except
                // none gets a brace.
                if (g.style == "bracket") { path.moveTo(x + 5f, y1); path.lineTo(x, y1); path.lineTo(x, y2); path.lineTo(x + 5f, y2) }
                else {
                    // 花括号：上下两段三次贝塞尔曲线。
                    val mid = (y1 + y2) / 2f
                    path.moveTo(x, y1); path.cubicTo(x - 16f, y1, x + 2f, mid - 10f, x - 11f, mid)
                    path.cubicTo(x + 2f, mid + 10f, x - 16f, y2, x, y2)
                }
                // The thicker width is reset so later strokes keep 1.
                paint.strokeWidth = 1.5f; canvas.drawPath(path, paint); paint.strokeWidth = 1f
            }
        }
    }
}
