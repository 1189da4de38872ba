/*
 * Draws staff symbols straight onto an Android Canvas in pixels, with bottom as the lowest staff
 * line and 3.5 pixels per staff step, so lines sit 7 apart. Notes reach a y position through
 * ScoreSpelling and ScoreNotation.staffOffset. ScoreRhythm decides the rest shape, notehead fill,
 * dots, stem and flags. Beamed callers pass a shared stem end and direction, and flags are then
 * left off.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/** 通用五线谱符号绘制工具。 */
internal object ScoreStaffPainter {
    /**
     * The bass branch draws one curve plus three filled dots. The treble branch is a single
     * stroked path of four cubic curves. Both are anchored at x and bottom.
     */
    fun clef(canvas: Canvas, x: Float, bottom: Float, bass: Boolean) { val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF252019.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.4f }
        val p = Path(); if (bass) { p.moveTo(x, bottom - 21f); p.cubicTo(x + 10f, bottom - 34f, x + 19f, bottom - 15f, x, bottom - 7f); canvas.drawPath(p, paint); paint.style = Paint.Style.FILL; canvas.drawCircle(x + 1f, bottom - 21f, 2f, paint); canvas.drawCircle(x + 16f, bottom - 24.5f, 1.1f, paint); canvas.drawCircle(x + 16f, bottom - 17.5f, 1.1f, paint) }
        else { p.moveTo(x + 8f, bottom + 7f); p.cubicTo(x + 20f, bottom + 15f, x + 6f, bottom - 32f, x + 9f, bottom - 39f); p.cubicTo(x + 19f, bottom - 34f, x - 6f, bottom - 16f, x + 2f, bottom - 7f); p.cubicTo(x + 12f, bottom + 3f, x + 20f, bottom - 14f, x + 10f, bottom - 16f); p.cubicTo(x + 2f, bottom - 19f, x + 1f, bottom - 8f, x + 9f, bottom - 8f); canvas.drawPath(p, paint) }
    }
    fun note(canvas: Canvas, n: ScoreNote, key: String, clef: String, x: Float, bottom: Float, accidentals: List<Int?>? = null, beamEnd: Float? = null, beamDown: Boolean? = null, glyphScale: Float = 1f) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF252019.toInt(); strokeWidth = 1.2f }
        val dots = ScoreRhythm.dots(n); val base = ScoreRhythm.base(n)
        // A base of 1920 or more draws a block hanging below y, and from 960 a block resting on y.
        // From 480 it draws a zigzag stroke, and shorter values draw a slash with one to three
        // flag heads.
        if (n.degree == 0) { val y = bottom - 14f; if (base >= 960) canvas.drawRect(x - 5f, if (base >= 1920) y else y - 4f, x + 5f, if (base >= 1920) y + 4f else y, fill)
            else if (base >= 480) { fill.style = Paint.Style.STROKE; fill.strokeWidth = 2f; canvas.drawPath(Path().apply { moveTo(x + 2f, y - 10f); lineTo(x - 2f, y - 4f); lineTo(x + 3f, y + 2f); lineTo(x - 3f, y + 5f); quadTo(x - 5f, y + 8f, x + 1f, y + 11f) }, fill); fill.style = Paint.Style.FILL }
            else { val flags = if (base <= 60) 3 else if (base <= 120) 2 else 1; noteLine(canvas, fill, x + 4f, y - 8f, x - 1f, y + 11f); repeat(flags) { val yy = y - 7f + it * 5f; canvas.drawCircle(x - 2f, yy, 2f, fill); noteLine(canvas, fill, x - 2f, yy + 1f, x + 3f, yy) } }
            repeat(dots) { canvas.drawCircle(x + 11f + it * 4, y - 3.5f, 1.3f, fill) }
        } else {
            val pitches = listOf(n.midi(key)) + n.extraPitches
            // Only the pitch equal to the note's own MIDI uses its recorded spelling. Sorting by
            // staffStep puts the lowest note first.
            val staff = pitches.map { ScoreSpelling.pitch(it, key, if (it == n.midi(key)) n else null) }.sortedBy { it.staffStep }
            val ys = staff.map { bottom - ScoreNotation.staffOffset(it, clef) * 3.5f }
            // Without a beam direction, the stem points down when the chord's average y lies above
            // bottom - 14, the middle line.
            val down = beamDown ?: (ys.average() < bottom - 14f)
            staff.forEachIndexed { i, pitch ->
                val y = ys[i]; val secondary = i > 0 && staff[i].staffStep - staff[i - 1].staffStep == 1
                val noteX = x + if (secondary) 8f * glyphScale else 0f
                fill.style = if (base >= 960) Paint.Style.STROKE else Paint.Style.FILL
                canvas.drawOval(RectF(noteX - 5f * glyphScale, y - 3f * glyphScale, noteX + 5f * glyphScale, y + 3f * glyphScale), fill)
                fill.style = Paint.Style.FILL
                // Ledger lines are drawn every 7 pixels below the bottom line down to the head,
                // and above the top line at bottom - 28 up to it.
                var ledger = bottom + 7f; while (ledger <= y + 0.1f) { noteLine(canvas, fill, noteX - 8f * glyphScale, ledger, noteX + 8f * glyphScale, ledger); ledger += 7f }
                ledger = bottom - 35f; while (ledger >= y - 0.1f) { noteLine(canvas, fill, noteX - 8f * glyphScale, ledger, noteX + 8f * glyphScale, ledger); ledger -= 7f }
                fill.textSize = 11f * glyphScale
                // A null list draws a sign for every head. Otherwise only indices with a non-null
                // entry get one, and any alter outside -1..2 shows a double flat.
                if (accidentals == null || accidentals.getOrNull(i) != null) canvas.drawText(when (pitch.alter) { -1 -> "♭"; 0 -> "♮"; 1 -> "♯"; 2 -> "×"; else -> "♭♭" }, x - (17 + if (i % 2 == 1 && secondary) 7 else 0) * glyphScale, y + 4f * glyphScale, fill)
                // Dots on an even staff offset move up 3.5 pixels, half a line gap.
                repeat(dots) { canvas.drawCircle(noteX + (12 + it * 4) * glyphScale, if (ScoreNotation.staffOffset(pitch, clef) % 2 == 0) y - 3.5f else y, 1.3f * glyphScale, fill) }
            }
            // A downward stem sits on the left and starts at the highest head; an upward stem sits
            // on the right and starts at the lowest head.
            if (base < 1920) { val stem = x + if (down) -5 * glyphScale else 5 * glyphScale; val start = if (down) ys.minOrNull()!! else ys.maxOrNull()!!
                val end = beamEnd ?: if (down) ys.maxOrNull()!! + 24f * glyphScale else ys.minOrNull()!! - 24f * glyphScale
                noteLine(canvas, fill, stem, start, stem, end)
                // Flags stack 5 units apart from the stem end back toward the heads; for example,
                // a base of 100 gives two.
                if (base < 480 && beamEnd == null) repeat(if (base <= 60) 3 else if (base <= 120) 2 else 1) { val yy = end + it * 5 * if (down) -glyphScale else glyphScale; noteLine(canvas, fill, stem, yy, stem + 7f * glyphScale, yy + (if (down) -7f else 7f) * glyphScale) } } }
    }
    private fun noteLine(canvas: Canvas, paint: Paint, startX: Float, startY: Float, endX: Float, endY: Float) = canvas.drawLine(startX, startY, endX, endY, paint)
    fun offsets(notes: List<ScoreNote>, key: String, clef: String) = notes.filter { it.degree > 0 }.flatMap { listOf(it) + it.graces.map { grace -> grace.note() } }.flatMap { note -> (listOf(note.midi(key)) + note.extraPitches).map { midi -> ScoreNotation.staffOffset(ScoreSpelling.pitch(midi, key, if (midi == note.midi(key)) note else null), clef) } }
    /**
     * For example, a lowest offset of -8 gives 8*3.5-16 = 12 pixels. Offsets of -4 or higher need
     * no space, and a list with no pitched notes gives 0.
     */
    fun lowerSpace(notes: List<ScoreNote>, key: String, clef: String) = offsets(notes, key, clef).minOrNull()?.let { (-it * 3.5f - 16f).coerceAtLeast(0f) } ?: 0f
}
