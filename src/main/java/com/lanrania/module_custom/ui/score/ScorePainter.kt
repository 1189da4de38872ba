/*
 * Renders a score project onto an Android Canvas in a 390-unit-wide layout space that is scaled to
 * the requested width, and returns tap rectangles in scaled pixels. draw first stacks the header
 * text (title, subtitles, authors, metadata, tags, memo), where each block's y depends on how many
 * lines the earlier blocks used. It then takes a Scene, passed in or freshly laid out, and picks
 * either all rows or only those near a viewport through the scene's cached index. For each segment
 * it draws staff or string lines, notes and grace notes, rhythm marks, lyrics, tuplet brackets,
 * beams and barlines. One Paint is shared by every step, so each step either goes through the
 * text/line helpers, which reset its fields, or sets color and style itself. Cross-segment spans
 * are drawn last, inside the same scaled canvas state.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

// 谱面绘制：量度、谱高、换行点都来自 ScoreLayout 算出的 Scene，这里只把结果画出来。
object ScorePainter {
    /**
     * Tap target produced by draw. note is the absolute index in the bar, or -1 for an empty slice
     * of a bar. bounds is already multiplied by the draw scale.
     */
    data class Hit(val bar: Int, val note: Int, val bounds: RectF, val part: Int = 0)
    /**
     * One slice [from, until) of one part's bar, placed at bounds in layout units. slots maps a
     * start key to a note cell, and starts is indexed by absolute note index to find that key. A
     * baseline other than 53 shifts all staff-relative drawing, and verseHeights needs four
     * entries because draw reads one per verse.
     */
    data class Segment(
        val bar: Int, val from: Int, val until: Int, val bounds: RectF, val part: Int = 0,
        val slots: Map<Int, RectF> = emptyMap(), val starts: List<Int> = emptyList(),
        val baseline: Float = 53f, val system: Int = 0,
        val verseHeights: List<Float> = listOf(4f, 4f, 4f, 4f),
        val lowSpace: Float = 0f, val chordY: Float = 36f, val linkY: Float = 28f,
        val rhythmDepth: Int = 0, val continuesAfter: Boolean = false,
        val decorationTop: Float = 0f, val nativeLowSpace: Float = 0f
    )

    /**
     * Laid-out score: its segments, the total height in layout units, and optional per-note widths
     * keyed by note id.
     */
    data class Scene(
        val segments: List<Segment>,
        val height: Float,
        val widths: Map<String, Float> = emptyMap()
    ) {
        /**
         * Built lazily on the first index call and then returned for every later call, whatever
         * project is passed, so one Scene should be used with one project.
         */
        private var rowIndex: ScoreSceneIndex? = null
        fun index(project: ScoreProject) = rowIndex ?: ScoreSceneIndex(project, this).also { rowIndex = it }
        /**
         * Prefers the measured width stored in the scene and falls back to ScoreLayout.width when
         * the note id is missing.
         */
        fun noteWidth(note: ScoreNote) = widths[note.id] ?: ScoreLayout.width(note)
    }

    /**
     * Lays the project out again on every call; draw avoids this when it is given measuredScene.
     */
    fun scene(p: ScoreProject) = ScoreLayout.scene(p)

    /** 谱面高度随宽度同比缩放。 */
    fun height(p: ScoreProject, width: Float) = scene(p).height * width / 390f

    /**
     * Draws the whole project and returns hit rectangles in pixel coordinates. offset is added to
     * displayed bar numbers. selectedBar = -1 disables the empty-bar placeholders. selectedNote
     * only highlights in part 0. viewport limits drawing to nearby rows. exportOptions == null
     * means the on-screen form with authors and tempo shown.
     */
    fun draw(
        canvas: Canvas,
        p: ScoreProject,
        width: Float,
        numbers: Boolean = true,
        offset: Int = 0,
        selectedBar: Int = -1,
        selectedNote: Int = -1,
        selectedIds: Set<String> = emptySet(),
        measuredScene: Scene? = null,
        viewport: RectF? = null,
        exportOptions: ScoreExportOptions? = null
    ): List<Hit> {
        // All coordinates below are in the 390-unit layout. For example, width 780 gives scale 2,
        // so the centre x 195 lands at pixel 390.
        val scale = width / 390f
        val hits = mutableListOf<Hit>()
        val notePoints = mutableMapOf<String, PointF>()
        // Paired with restore at the end. Everything drawn in between, including spans, is scaled.
        canvas.save()
        canvas.scale(scale, scale)
        canvas.drawColor(exportOptions?.imageBackground ?: Color.WHITE)
        // A single shared paint. Color, alpha, style, size and stroke width carry over between
        // steps unless reset.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // 标题自动换行，居中。
        val titleLines = ScoreLayout.wrap(p.title, 340f, 19f)
        // Title lines are centred on x 195, half the layout width, with baselines 23 apart
        // starting at 30.
        titleLines.forEachIndexed { index, line ->
            text(paint, canvas, line, 195f, 30f + index * 23, 19f, centered = true)
        }
        // Counts only the lines beyond the first. Three title lines push later blocks down by 46,
        // and an empty title gives 0 rather than -23.
        val titleRows = (titleLines.size - 1).coerceAtLeast(0) * 23

        val subtitles = ScoreLayout.subtitle(p)
        subtitles.forEachIndexed { index, line ->
            text(paint, canvas, line, 195f, 52f + titleRows + index * 15, 12f, 0xff786f63.toInt(), true)
        }
        // Unlike the title, every subtitle line adds 15, so even a single subtitle shifts the
        // blocks below it.
        val subtitleRows = subtitles.size * 15

        val authors = ScoreLayout.authors(p)
        // Computed whether or not authors are drawn, so hiding them for export leaves the metadata
        // position unchanged.
        val authorRows = (authors.size - 1).coerceAtLeast(0) * 13
        if (exportOptions == null || exportOptions.authors) authors.forEachIndexed { index, line ->
            text(paint, canvas, line, 18f, 53f + titleRows + subtitleRows + index * 13, 10f)
        }

        // Tempo defaults to shown when there are no export options.
        val metadata = ScoreLayout.metadata(p, exportOptions?.tempo ?: true)
        metadata.forEachIndexed { index, line ->
            text(paint, canvas, line, 18f, 74f + titleRows + subtitleRows + authorRows + index * 13, 10f)
        }
        val metaRows = (metadata.size - 1).coerceAtLeast(0) * 13
        // Example: one title line, one subtitle, two author lines and one metadata line give 94 +
        // 0 + 15 + 13 + 0 = 122.
        val tagTop = 94f + titleRows + subtitleRows + authorRows + metaRows
        val tags = ScoreLayout.tags(p)
        tags.forEachIndexed { index, line -> text(paint, canvas, line, 18f, tagTop + index * 12, 9f, 0xff786f63.toInt()) }
        // The memo starts 2 units below the last tag line, wrapped to 340 wide.
        ScoreLayout.wrap(p.memo, 340f, 9f).forEachIndexed { index, line ->
            text(paint, canvas, line, 18f, tagTop + 2f + tags.size * 12 + index * 12, 9f, 0xff786f63.toInt())
        }

        // Reusing the caller's measured scene keeps hit rectangles consistent with the layout the
        // caller already holds.
        val measured = measuredScene ?: scene(p)
        val parts = p.parts()
        val sceneIndex = measured.index(p)
        // With a viewport, rows are chosen from a band widened by 24 above and below, so marks
        // that stick out of a row near the edge are still drawn.
        val rows = if (viewport == null) sceneIndex.rows
            else sceneIndex.visibleRows(viewport.top - 24f, viewport.bottom + 24f)
        val visibleSegments = rows.flatMap { it.segments }
        visibleSegments.forEach { segment ->
            val part = parts[segment.part]
            // A bar index missing from the part falls back to an empty bar. The subList below
            // requires from ≤ until ≤ notes.size for the source bar.
            val source = part.bars.getOrElse(segment.bar) { ScoreBar() }
            val bounds = segment.bounds
            val notes = source.notes.subList(segment.from, segment.until)
            // Any notation containing "线谱" other than exactly "五线谱" is drawn as tablature. "五线谱"
            // is staff, "节奏谱" is drum, and every other value counts as simple.
            val tab = part.notation.contains("线谱") && part.notation != "五线谱"
            val staff = part.notation == "五线谱"
            val drum = part.notation == "节奏谱"
            val clef = part.clefAt(segment.bar)
            val simple = !staff && !tab && !drum
            // Offsets staff-relative y values by the segment's baseline. A baseline of 69 moves
            // lines, clefs and barlines down 16.
            val verticalOffset = segment.baseline - 53f

            // 显示全部声部时，每行首段标出声部名。
            if (p.showAllParts && bounds.left == 56f) {
                ScoreLayout.wrap(part.name, 40f, 8f).forEachIndexed { index, line ->
                    text(paint, canvas, line, 8f, bounds.top + 48f + index * 11, 8f)
                }
            }

            if (tab) {
                // One horizontal line per tuning entry, 7 units apart starting at 28, so a
                // six-entry tuning spans 28 to 63.
                repeat(ScoreNotation.tuning(part.notation, part.tuning).size) { index ->
                    line(paint, canvas, bounds.left, bounds.top + verticalOffset + 28f + index * 7,
                        bounds.right, bounds.top + verticalOffset + 28f + index * 7, 0.5f)
                }
                if (part.capo > 0) text(paint, canvas, "Capo ${part.capo}", bounds.left + 30f,
                    bounds.top + 17f, 8f)
            }
            // Five lines from 29 to 57, 7 apart. For staff the bottom line at 57 is the reference
            // y passed to clef, key signature and notes.
            if (staff || drum) repeat(5) { index ->
                line(paint, canvas, bounds.left, bounds.top + verticalOffset + 29f + index * 7,
                    bounds.right, bounds.top + verticalOffset + 29f + index * 7, 0.5f)
            }
            if (staff) {
                ScoreStaffPainter.clef(canvas, bounds.left + 2f, bounds.top + verticalOffset + 57f, clef == "bass")
                ScoreEngraving.drawSignature(canvas, p.key, clef, bounds.left + 22f, bounds.top + verticalOffset + 57f)
            }
            if (drum) text(paint, canvas, "Ⅱ", bounds.left + 2f, bounds.top + verticalOffset + 49f, 18f)
            // Accidentals are looked up per note id when the staff notes are drawn.
            val accidentals = if (staff)
                ScoreEngraving.accidentals(source, p.key) else emptyMap()
            // 五线谱的符杠与简谱的减时线共用同一套分组。
            val engraved = (staff || simple).let { on -> if (!on) emptyList() else {
                val beats = source.beats.takeIf { it > 0 } ?: p.beats
                val unit = source.beatUnit.takeIf { it > 0 } ?: p.beatUnit
                ScoreEngraving.beamGroups(source, segment.from, segment.until, beats, unit)
            } }
            // Absolute note indices covered by a group. These notes skip their own underlines
            // further down, because the group strokes draw them instead.
            val simpleBeams = if (simple) engraved.flatten().toSet() else emptySet()
            // 每组符干方向按组内全部音高的平均位置决定。
            val beamStems = mutableMapOf<Int, Pair<Float, Boolean>>()
            // Each pitch y is the bottom line minus staffOffset × 3.5, half the 7-unit line gap.
            // If the group's average y is above the middle line at 43, the stem end goes 24 below
            // the lowest pitch; otherwise it goes 24 above the highest. Every note in the group
            // shares that pair.
            if (staff) for (group in engraved) {
                val ys = group.flatMap { noteIndex ->
                    val note = source.notes[noteIndex]
                    (listOf(note.midi(p.key)) + note.extraPitches).map { pitch -> bounds.top +
                        verticalOffset + 57f - ScoreNotation.staffOffset(
                        ScoreSpelling.pitch(pitch, p.key, note), clef) * 3.5f }
                }
                val up = ys.average() < bounds.top + verticalOffset + 43f
                val stem = if (up) ys.max() + 24f else ys.min() - 24f
                for (noteIndex in group) beamStems[noteIndex] = stem to up
            }
            // Bar numbers are shown 1-based plus offset. The suffix marks a slice whose first slot
            // key is above 0, meaning a bar continued from an earlier row.
            if (numbers) {
                val firstStart = segment.slots.keys.minOrNull() ?: 0
                text(paint, canvas, "${segment.bar + offset + 1}${if (firstStart > 0) "续" else ""}",
                    bounds.left, bounds.top + 9f, 8f, 0xff786f63.toInt())
            }
            // Meter and tempo text appear only when the bar overrides them. With only a bpm, the
            // text starts with a space.
            if (source.beats > 0 || source.bpm > 0) {
                text(paint, canvas, (if (source.beats > 0) "${source.beats}/${source.beatUnit}" else "") +
                    " " + (if (source.bpm > 0) "♩=${source.bpm}" else ""), 14f + bounds.left, bounds.top + 9f,
                    8f, 0xff786f63.toInt())
            }
            // A slice with no notes still gets a bar-level hit (note -1) over the 22–88 band. A
            // label is drawn if the bar has notes in other slices; a placeholder box is drawn only
            // when the bar is empty and some bar is selected.
            if (notes.isEmpty()) {
                if (source.notes.isNotEmpty()) {
                    text(paint, canvas, "前音延续", bounds.centerX(), bounds.top + verticalOffset + 18f,
                        8f, 0xff786f63.toInt(), centered = true)
                } else if (selectedBar >= 0) {
                    val isSelected = segment.bar == selectedBar
                    paint.color = if (isSelected) 0xfff4e4bf.toInt() else 0xfffbf8f1.toInt()
                    // Alpha 90 lets the staff or string lines show through the fill. Alpha is
                    // restored to 255 right after so later drawing is opaque.
                    if (tab || staff || drum) paint.alpha = 90
                    canvas.drawRoundRect(RectF(bounds.left + 4f, bounds.top + 22f, bounds.right - 4f,
                        bounds.top + 88f), 6f, 6f, paint)
                    paint.alpha = 255
                    text(paint, canvas, "点击输入", bounds.centerX(), 54f + bounds.top, 12f,
                        0xff786f63.toInt(), true)
                }
                hits.add(Hit(segment.bar, -1, RectF((bounds.left + 4f) * scale, (bounds.top + 22f) *
                    scale, (bounds.right - 4f) * scale, (bounds.top + 88f) * scale), part = segment.part))
            }
            notes.forEachIndexed { index, note ->
                val slot = segment.slots.getValue(segment.starts[segment.from + index])
                // Example: a slot at left 100 with grace prefix width 20 puts the note centre at
                // 136. The beam code repeats this formula so strokes line up with the notes.
                val center = slot.left + 16f + ScoreGraceNotes.prefixWidth(note, measured.noteWidth(note))
                val lineY = bounds.top + segment.baseline
                // && binds tighter than ||, so a note is highlighted if its id is selected in any
                // part, or if it matches selectedBar and selectedNote in part 0.
                if (note.id in selectedIds || segment.part == 0 && segment.bar == selectedBar &&
                    segment.from + index == selectedNote) {
                    paint.color = 0xfff4e4bf.toInt()
                    if (tab || staff || drum) paint.alpha = 90
                    canvas.drawRoundRect(slot, 5f, 5f, paint)
                    paint.alpha = 255
                }
                val rhythmDepth = segment.rhythmDepth
                // Chord names wrap to the note width minus 12 and stack 11 apart from the
                // segment's chordY.
                ScoreLayout.wrap(note.chord, measured.noteWidth(note) - 12f, 9f).forEachIndexed { chordLine, value ->
                    text(paint, canvas, value, slot.left + 4f,
                        bounds.top + segment.chordY + chordLine * 11, 9f, 0xff8b6328.toInt())
                }
                val label = note.accidentalLabel() + note.degree
                // Stable sort: graces with after == true move to the end, while false and null
                // keep their order in front.
                val sortedGraces = note.graces.sortedBy { it.after == true } // 前倚音在前、后倚音在后
                sortedGraces.forEachIndexed { graceIndex, grace ->
                    val unit = ScoreGraceNotes.step(note, measured.noteWidth(note))
                    // Grace glyphs shrink only when the step is under 24. A step of 12 gives half
                    // size.
                    val size = (unit / 24f).coerceAtMost(1f)
                    // 后倚音排在主音之后。
                    val graceX = slot.left + unit / 2f + graceIndex * unit +
                        if (grace.after == true) ScoreGraceNotes.hostWidth(note) else 0f
                    val graceNote = grace.note()
                    // Staff graces are drawn by the staff painter at 0.6 of the size factor. A
                    // slash needs graceY, which is computed here from the same staff-offset
                    // formula.
                    if (staff) {
                        val graceY = bounds.top + verticalOffset + 57f -
                            ScoreNotation.staffOffset(ScoreSpelling.pitch(graceNote.midi(p.key),
                                p.key, graceNote), clef) * 3.5f
                        ScoreStaffPainter.note(canvas, graceNote, p.key, clef, graceX +
                            unit * 0.15f, bounds.top + verticalOffset + 57f, glyphScale = 0.6f * size)
                        if (grace.slash) line(paint, canvas, graceX - 3f * size, graceY - 10f,
                            graceX + 8f * size, graceY - 18f)
                    } else if (tab) {
                        // A null fingering means no position was found, and a mark is drawn on the
                        // note line instead of fret numbers.
                        val shape = ScoreNotation.positions(graceNote, p.key, part.notation, part.tuning, part.capo)
                        if (shape == null) text(paint, canvas, "×", graceX, lineY - 12f, 10f * size, 0xff9a6a24.toInt(), true)
                        else shape.forEach { (row, fret) -> text(paint, canvas, fret.toString(),
                            graceX, bounds.top + verticalOffset + 31f + row * 7, 8f * size, centered = true) }
                    } else {
                        // 小号倚音：音级、附加音、八度点、减时线与斜杠。
                        val top = lineY - 15f
                        // Simple graces scale down once the step is under 16.
                        val mini = (unit / 16f).coerceAtMost(1f)
                        text(paint, canvas, graceNote.accidentalLabel() + grace.degree,
                            graceX, top, 11f * mini, centered = true)
                        // Each extra pitch is spelled through a temporary note to get its degree
                        // and accidental, then stacked 15 × mini higher per index.
                        grace.extraPitches.orEmpty().forEachIndexed { chordIndex, pitch ->
                            val chordNote = ScoreNote().also {
                                ScoreEditing.setPitch(it, pitch, p.key) }
                            text(paint, canvas, chordNote.accidentalLabel() + chordNote.degree,
                                graceX, top - (chordIndex + 1) * 15 * mini, 9f * mini, centered = true)
                        }
                        // Octave dots step 3 apart, above the degree for positive octaves and
                        // below it for negative ones.
                        repeat(kotlin.math.abs(grace.octave)) { circle ->
                            paint.color = 0xff252019.toInt()
                            canvas.drawCircle(graceX, top + (if (grace.octave > 0)
                                -13 - circle * 3 else 9 + circle * 3) * mini, 0.8f * mini, paint)
                        }
                        repeat(ScorePerformance.flags(graceNote)) { flag ->
                            line(paint, canvas, graceX - 4f * mini, top + (3 + flag * 2) * mini,
                                graceX + 4f * mini, top + (3 + flag * 2) * mini, 0.8f)
                        }
                        if (grace.slash) line(paint, canvas, graceX - 4f * mini,
                            top - 6f * mini, graceX + 5f * mini, top - 13f * mini, 0.8f)
                    }
                }
                // Rests on tablature skip this branch and fall through to the staff, drum or
                // simple branches.
                if (tab && note.degree > 0) {
                    val shape = ScoreNotation.positions(note, p.key, part.notation, part.tuning, part.capo)
                    if (shape == null) text(paint, canvas, "×", center, lineY, 16f, 0xff9a6a24.toInt(), true)
                    else shape.forEach { (row, fret) ->
                        val fretY = bounds.top + verticalOffset + 28f + row * 7
                        paint.color = Color.WHITE
                        // A white box clears the string line behind each fret number before the
                        // number is drawn.
                        canvas.drawRect(center - 6f, fretY - 6f, center + 6f, fretY + 5f, paint)
                        text(paint, canvas, fret.toString(), center, fretY + 4f, 10f, centered = true)
                    }
                } else if (staff) ScoreStaffPainter.note(canvas, note, p.key, clef, center,
                    bounds.top + verticalOffset + 57f, accidentals[note.id], beamStems[segment.from + index]?.first,
                    beamStems[segment.from + index]?.second)
                else if (drum) ScorePerformance.drawDrum(canvas, note, center, bounds.top + verticalOffset + 57f)
                else text(paint, canvas, label, center, lineY, 18f, centered = true)
                // drawCircle uses the paint as it is, so the color left over from text is reset to
                // the ink color here.
                paint.color = 0xff252019.toInt()
                // 简谱八度点：高八度在上、低八度在下。
                if (note.degree > 0 && simple) {
                    // Example: octave 2 puts dots at lineY-20 and lineY-24, and octave -1 puts one
                    // dot at lineY+12.
                    repeat(kotlin.math.abs(note.octave)) { dot ->
                        canvas.drawCircle(center, if (note.octave > 0) lineY - 20f - dot * 4
                            else lineY + 12f + dot * 4, 1.2f, paint)
                    }
                }
                val dots = ScoreRhythm.dots(note)
                val base = ScoreRhythm.base(note)
                // Only bases 60, 120 and 240 get underlines (3, 2 and 1); every other base gets
                // none.
                val underlines = when (base) { 60 -> 3; 120 -> 2; 240 -> 1; else -> 0 }
                // 简谱减时线：未并入分组的音单独画。
                if (simple && (segment.from + index) !in simpleBeams) {
                    repeat(underlines) { underline ->
                        val y = lineY + 4f + underline * 3
                        line(paint, canvas, center - 7f, y, center + 7f, y)
                    }
                }
                if (simple) {
                    repeat(dots) { dot ->
                        paint.color = 0xff252019.toInt()
                        // Dots follow the extension dashes. Base 1920 has three dashes ending at
                        // +46, so the dots sit at +60 and +64; shorter bases put them at +12.
                        canvas.drawCircle(center + (if (base >= 960) (base / 480 - 1) * 12 + 24 else 12) + dot * 4,
                            lineY - 5f, 1.4f, paint)
                    }
                }
                // 简谱增时线。
                if (base >= 960 && simple) {
                    // base/480 - 1 dashes, 12 apart from +14. A dash is dropped if its end would
                    // reach the slot's right edge.
                    repeat(base / 480 - 1) { dash ->
                        val startX = center + 14f + dash * 12
                        val endX = startX + 8f
                        if (endX < slot.right) line(paint, canvas, startX, lineY - 5f, endX, lineY - 5f)
                    }
                }
                // Tablature rhythm is drawn 30 below the note line. A rest shows 0, base ≥ 1920 an
                // open oval with no stem, base ≥ 960 a stem with an open head, and anything
                // shorter a stem with a filled head plus flags.
                if (tab) {
                    val rhythmY = lineY + 30f
                    if (note.degree == 0) {
                        text(paint, canvas, "0", center, rhythmY, 10f, centered = true)
                    } else if (base >= 1920) {
                        // The style is set back to FILL right after, because the text helper and
                        // the filled circles that follow expect FILL.
                        paint.style = Paint.Style.STROKE
                        canvas.drawOval(RectF(center - 4f, rhythmY - 3f, center + 4f, rhythmY + 2f), paint)
                        paint.style = Paint.Style.FILL
                    } else {
                        val stemTop = rhythmY - 15f
                        line(paint, canvas, center, rhythmY, center, stemTop)
                        if (base >= 960) {
                            paint.style = Paint.Style.STROKE
                            canvas.drawOval(RectF(center - 5f, rhythmY - 3f, center, rhythmY + 2f), paint)
                            paint.style = Paint.Style.FILL
                        } else {
                            canvas.drawCircle(center - 2f, rhythmY, 2f, paint)
                        }
                        repeat(ScorePerformance.flags(note)) { flag ->
                            val shift = flag * 4f
                            line(paint, canvas, center, stemTop + shift, center + 6f, rhythmY - 10f + shift)
                        }
                    }
                    repeat(dots) { dot ->
                        canvas.drawCircle(center + 9f + dot * 4, rhythmY - 2f, 1.2f, paint)
                    }
                }
                // Durations outside the six standard bases show their raw tick count over 480
                // under the note.
                if (base !in ScoreRhythm.bases) {
                    text(paint, canvas, "${note.ticks}/480", center, lineY + 22f, 7f, 0xff786f63.toInt(), true)
                }
                // Techniques go 27 above the note line, except for staff and drum, which use a
                // fixed height near the top of the bounds.
                ScorePerformance.drawTechnique(canvas, note, center,
                    if (!staff && !drum) lineY - 27f else bounds.top + 20f)
                // 装饰音：1 为 tr，其余画回音，3 再加一道竖线。
                if (note.ornament != 0) {
                    // Ornaments move down 16 for each rhythm layer depth so they clear the ratio
                    // brackets.
                    val y = bounds.top + 32f + rhythmDepth * 16
                    if (note.ornament == 1) text(paint, canvas, "tr", center, y, 11f, centered = true)
                    else {
                        val turn = Path().apply {
                            moveTo(center - 9f, y - 3f); lineTo(center - 5f, y - 7f); lineTo(center - 1f, y - 1f)
                            lineTo(center + 3f, y - 7f); lineTo(center + 7f, y - 3f)
                        }
                        // The stroke width set here stays on the paint. The line helper overwrites
                        // it on its next call.
                        paint.color = 0xff252019.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.3f
                        canvas.drawPath(turn, paint); paint.style = Paint.Style.FILL
                        if (note.ornament == 3) line(paint, canvas, center, y - 10f, center, y + 2f)
                    }
                }
                // Verse 1 comes from lyric and verses 2–4 from the verses map. lyricY advances by
                // each verse's height even when the text is empty, so rows stay aligned across
                // notes.
                var lyricY = lineY + 36f + segment.lowSpace
                for (verse in 1..4) {
                    val value = if (verse == 1) note.lyric else note.verses[verse] ?: ""
                    ScoreLayout.wrap(value, measured.noteWidth(note) - 12f, 10f).forEachIndexed {
                        lyricLine, lyric -> text(paint, canvas, lyric, slot.left + 4f,
                        lyricY + lyricLine * 13, 10f)
                    }
                    lyricY += segment.verseHeights[verse - 1]
                }
                // 附加音按音名与八度标在主音上方。
                if (note.extraPitches.isNotEmpty() && !tab && !staff) text(paint, canvas,
                    note.extraPitches.joinToString("/") { pitch -> arrayOf("C", "C♯", "D", "D♯", "E", "F", "F♯",
                        "G", "G♯", "A", "A♯", "B")[pitch.mod(12)] + (pitch / 12 - 1) },
                    center, lineY - 24f, 7f, 0xff786f63.toInt(), true)
                // Marks go below the last verse, 10 under the final lyricY.
                ScoreLayout.wrap(note.mark, measured.noteWidth(note) - 12f, 8f).forEachIndexed { markLine, mark ->
                    text(paint, canvas, mark, slot.left + 4f, lyricY + 10f + markLine * 11, 8f, 0xff8b6328.toInt())
                }
                // Note centres are keyed by id so the tuplet and ratio brackets below can find
                // their ends. The map is shared across all segments in this draw.
                notePoints[note.id] = PointF(center, lineY)
                // The hit is the slot scaled into pixels, with the absolute note index.
                hits.add(Hit(segment.bar, segment.from + index, RectF(slot.left * scale, slot.top *
                    scale, slot.right * scale, slot.bottom * scale), part = segment.part))
            }

            // Tuplet notes are grouped by group id. A group whose first or last note has no
            // recorded point is skipped. The number sits in a 14-unit gap in the bracket and gets
            // the continuation suffix when index > 0.
            notes.filter { it.tuplet != null }.groupBy { it.tuplet!!.group }.forEach { (_, tupletNotes) ->
                val tuplet = tupletNotes.first().tuplet!!
                val left = notePoints[tupletNotes.first().id]?.x ?: return@forEach
                val right = notePoints[tupletNotes.last().id]?.x ?: return@forEach
                // Both the default top and the low bound are passed in, and ScoreSpanEditing picks
                // the final bracket height.
                val y = ScoreSpanEditing.tupletY(
                    p, tuplet.group, bounds.top + 30f + segment.decorationTop,
                    bounds.top + segment.baseline + segment.nativeLowSpace)
                val center = (left + right) / 2f
                line(paint, canvas, left - 8f, y + 5f, left - 8f, y); line(paint, canvas, left - 8f, y, center - 7f, y)
                line(paint, canvas, center + 7f, y, right + 8f, y); line(paint, canvas, right + 8f, y, right + 8f, y + 5f)
                text(paint, canvas, "${tuplet.actual}${if (tuplet.index > 0) "续" else ""}", center, y + 3f, 9f, centered = true)
            }
            // Each nested rhythm layer becomes a (note, ratio, level) entry grouped by ratio
            // group. The bracket top drops 16 per level of the group's first entry, and the label
            // is actual:normal.
            notes.flatMap { note -> note.rhythm?.layers.orEmpty().mapIndexed {
                level, ratio -> Triple(note, ratio, level) } }.groupBy { it.second.group }.forEach { (_, layerEntries) ->
                val ratio = layerEntries.first().second
                val left = notePoints[layerEntries.first().first.id]?.x ?: return@forEach
                val right = notePoints[layerEntries.last().first.id]?.x ?: return@forEach
                val y = ScoreSpanEditing.tupletY(p, ratio.group, bounds.top + 30f +
                    segment.decorationTop + layerEntries.first().third * 16, bounds.top +
                    segment.baseline + segment.nativeLowSpace)
                val center = (left + right) / 2f
                line(paint, canvas, left - 8f, y + 5f, left - 8f, y); line(paint, canvas, left - 8f, y, center - 12f, y)
                line(paint, canvas, center + 12f, y, right + 8f, y); line(paint, canvas, right + 8f, y, right + 8f, y + 5f)
                text(paint, canvas, "${ratio.actual}:${ratio.normal}${if (ratio.index > 0) "续" else ""}",
                    center, y + 3f, 8f, centered = true)
            }
            // Staff groups use the stem pair stored for their first note. Simple groups start 4
            // below the baseline with the flag false, so stroke levels stack downward.
            engraved.forEach { group ->
                val stem = if (staff) beamStems.getValue(group.first())
                    else bounds.top + segment.baseline + 4f to false
                val midline = stem.first
                val up = stem.second
                val stemShift = if (staff) if (up) -5 else 5 else 0
                // Repeats the note-centre formula for an absolute note index. On staff it adds ±5
                // so strokes meet the stem side.
                fun center(index: Int): Float {
                    val at = segment.slots.getValue(segment.starts[index])
                    return at.left + 16f + ScoreGraceNotes.prefixWidth(source.notes[index],
                        measured.noteWidth(source.notes[index])) + stemShift
                }
                ScoreBeatGrouping.strokes(source, group).forEach { stroke ->
                    val left = center(stroke.first); val right = center(stroke.last)
                    // Levels are 5 apart on staff and 3 apart in simple. Example: a simple level-2
                    // stroke sits at baseline + 4 + 6.
                    val height = midline + (if (up) -1 else 1) * stroke.level * (if (staff) 5 else 3)
                    // Full strokes in simple notation extend 7 past each end note, so they cover
                    // the digits.
                    if (stroke.hook == 0) line(paint, canvas, left - (if (simple) 7 else 0),
                        height, right + (if (simple) 7 else 0), height, if (staff) 2.4f else 1f)
                    else {
                        // 短勾：长度不超过到相邻音距离的三分之一。
                        val length = minOf(if (staff) 8f else 11f,
                            kotlin.math.abs(center(group[group.indexOf(stroke.first) + stroke.hook]) - left) / 3f)
                        line(paint, canvas, left - if (stroke.hook < 0) length else if (simple) 7f else 0f, height,
                            left + if (stroke.hook > 0) length else if (simple) 7f else 0f, height, if (staff) 2.4f else 1f)
                    }
                }
            }
            // Slices that continue onto the next row get no closing barline.
            if (!segment.continuesAfter) line(paint, canvas, bounds.right, bounds.top + verticalOffset + 31f,
                bounds.right, bounds.top + verticalOffset + 62f)
            // Barline and repeat flags are read from the project's bar list, falling back to the
            // part's own bar only when that index is missing.
            val barEnd = p.bars.getOrElse(segment.bar) { source }
            if (barEnd.endLine > 0 && !barEnd.repeatEnd && !segment.continuesAfter) {
                line(paint, canvas, bounds.right - 4f, bounds.top + verticalOffset + 31f,
                    bounds.right - 4f, bounds.top + verticalOffset + 62f)
                if (barEnd.endLine == 2) line(paint, canvas, bounds.right, bounds.top + verticalOffset + 31f,
                    bounds.right, bounds.top + verticalOffset + 62f, 3f)
            }
            // Repeat-start marks are drawn only on the bar's first slice, the one whose smallest
            // slot key is 0.
            if (barEnd.repeatStart && (segment.slots.keys.minOrNull() ?: 0) == 0) {
                line(paint, canvas, bounds.left + 1f, bounds.top + verticalOffset + 31f, bounds.left + 1f,
                    bounds.top + verticalOffset + 62f, 2f)
                line(paint, canvas, bounds.left + 5f, bounds.top + verticalOffset + 31f, bounds.left + 5f,
                    bounds.top + verticalOffset + 62f)
                paint.color = 0xff252019.toInt()
                canvas.drawCircle(bounds.left + 8f, bounds.top + verticalOffset + 42f, 1.5f, paint)
                canvas.drawCircle(bounds.left + 8f, bounds.top + verticalOffset + 51f, 1.5f, paint)
            }
            if (barEnd.repeatEnd && !segment.continuesAfter) {
                line(paint, canvas, bounds.right - 4f, bounds.top + verticalOffset + 31f,
                    bounds.right - 4f, bounds.top + verticalOffset + 62f, 2f)
                paint.color = 0xff252019.toInt()
                canvas.drawCircle(bounds.right - 8f, bounds.top + verticalOffset + 42f, 1.5f, paint)
                canvas.drawCircle(bounds.right - 8f, bounds.top + verticalOffset + 51f, 1.5f, paint)
                // The repeat count is shown only above two.
                if (source.repeatTimes > 2) text(paint, canvas, "×${source.repeatTimes}", bounds.right - 24f, bounds.top + 9f, 8f)
            }
        }
        // Spans are drawn after every row so they can cross segments. They use the same scene and
        // row set as the notes.
        ScoreSpanPainter.draw(canvas, p, measured, rows)
        canvas.restore()
        return hits
    }

    /**
     * Resets color, style and size on every call, which is why text still draws correctly after
     * the stroked ovals and turns.
     */
    private fun text(paint: Paint, canvas: Canvas, text: String, x: Float, y: Float, size: Float,
        color: Int = 0xff252019.toInt(), centered: Boolean = false) {
        paint.color = color; paint.style = Paint.Style.FILL; paint.textSize = size
        paint.textAlign = if (centered) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Sets the ink color and stroke width on each call and leaves both on the shared paint for
     * whatever is drawn next.
     */
    private fun line(paint: Paint, canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, width: Float = 1f) {
        paint.color = 0xff252019.toInt(); paint.strokeWidth = width; canvas.drawLine(x1, y1, x2, y2, paint)
    }
}
