/*
 * Computes text wrapping, note widths, header height and the full row-by-row layout used to draw a
 * score, returning a ScorePainter.Scene. scene first sizes every note, caching by its visible
 * content. It then cuts each bar into pieces of tick columns that fit the content width without
 * breaking inside beam or group ranges, and packs those pieces greedily into visual rows. For each
 * row and part it measures vertical metrics, cached per row content in ScoreEngravingCache, and
 * spreads leftover width evenly to build segments with per-tick hit boxes. Text measurement goes
 * through wrap, whose results are also shared through ScoreEngravingCache.state().
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs

object ScoreLayout {
    /**
     * Splits on newlines, then fills each line greedily one code point at a time, measuring with a
     * Paint of the given text size; results are memoized per (text, width, size) in the shared
     * engraving cache. An empty paragraph yields an empty line, so "a\n\nb" gives three lines. A
     * code point wider than width still occupies a line alone, because a line is only closed when
     * it is non-empty.
     */
    fun wrap(value: String, width: Float, size: Float): List<String> {
        // Empty input gives no lines and is not cached; header counts this as zero lines.
        if (value.isEmpty()) return emptyList()
        val wraps = ScoreEngravingCache.state().wraps
        val key = Triple(value, width, size)
        val cached = wraps[key]
        if (cached != null) return cached
        val paint = Paint().apply { textSize = size }
        val lines = mutableListOf<String>()
        value.split('\n').forEach { paragraph ->
            // 按码点逐字测量，避免在代理对中间断开。
            var line = ""
            paragraph.codePoints().toArray().forEach { codePoint ->
                val text = String(Character.toChars(codePoint))
                if (line.isNotEmpty() && paint.measureText(line + text) > width) {
                    lines.add(line)
                    line = ""
                }
                line += text
            }
            // Adds the last partial line, even when empty, so every paragraph contributes at least
            // one line.
            lines.add(line)
        }
        wraps[key] = lines
        return lines
    }
    /**
     * Width of a note column: the widest line among all verse, lyric, chord and mark texts
     * measured at size 10, capped at 110 plus 12 padding, or the grace prefix, suffix and host
     * width if larger. A 150-wide lyric gives 122.
     */
    fun width(n: ScoreNote): Float {
        val p = Paint().apply { textSize = 10f }
        val pieces = n.verses.values.toList() + listOf(n.lyric, n.chord, n.mark)
        val widest = pieces.flatMap { it.split('\n') }
            .maxOfOrNull { p.measureText(it) } ?: 0f
        val graceWidth = ScoreGraceNotes.prefixWidth(n) + ScoreGraceNotes.suffixWidth(n)
        return maxOf(graceWidth + ScoreGraceNotes.hostWidth(n), widest.coerceAtMost(110f) + 12f)
    }
    fun subtitle(p: ScoreProject): List<String> = wrap(p.subtitle, 340f, 12f)
    fun authors(p: ScoreProject): List<String> {
        // Blank credits are dropped before joining; if all are blank, the empty text wraps to no
        // lines.
        val text = listOf(p.lyricist, p.composer, p.arranger).filter { it.isNotBlank() }.joinToString(" / ")
        return wrap(text, 354f, 10f)
    }
    fun tags(p: ScoreProject): List<String> = wrap(
        p.tags.joinToString("  ") { "#$it" },
        340f, 9f
    )
    fun metadata(p: ScoreProject, tempo: Boolean = true): List<String> {
        // Part name and notation appear only when a single part is laid out.
        val notation = if (p.showAllParts) "" else "${p.partName} ${p.notation}"
        val bpm = if (tempo) "♩=${p.bpm}" else ""
        val text = "1=${p.key}   ${p.beats}/${p.beatUnit}   $bpm   $notation"
        return wrap(text, 354f, 10f)
    }

    /**
     * Base height 118 plus per-line increments; title, authors and metadata add only for lines
     * beyond their first, while subtitle, tags and memo add for every line. A two-line title, a
     * one-line subtitle and single-line credits and metadata give 118 + 23 + 15 = 156.
     */
    fun header(p: ScoreProject): Float {
        val metricLines = metadata(p).size.coerceAtLeast(1)
        return 118f + ((wrap(p.title, 340f, 19f).size - 1).coerceAtLeast(0) * 23f) +
            (subtitle(p).size * 15f) + ((authors(p).size - 1).coerceAtLeast(0) * 13f) +
            ((metricLines - 1) * 13f) + (tags(p).size * 12f) + (wrap(p.memo, 340f, 9f).size * 12f)
    }

    /**
     * checkCancelled is polled before each expensive step; since it returns Unit, throwing from it
     * is the only way to stop the layout early.
     */
    fun scene(p: ScoreProject, checkCancelled: () -> Unit = {}): ScorePainter.Scene {
        checkCancelled()
        val parts = if (p.showAllParts) p.parts() else p.parts().take(1)
        val bars = parts.maxOf { it.bars.size }
        // Multiple parts get a wider left margin.
        val contentLeft = if (parts.size > 1) 56f else 22f
        val contentRight = 368f
        // 按需为调号预留左侧宽度。
        val needsSignature = parts.any { it.notation == "五线谱" }
        // With staff notation in any part, reserve 7 per signature symbol plus 48; otherwise a
        // fixed 24. Every piece carries this reserve at its left.
        val signatureReserve = if (needsSignature) ScoreEngraving.signature(p.key).size * 7 + 48f else 24f
        val cache = ScoreEngravingCache.state()
        // Counters of cache misses for this scene, incremented only when a width or row metric is
        // actually measured.
        cache.measuredWidths = 0
        cache.measuredRows = 0
        val widthCache = cache.widths
        // 音符宽度按显示内容缓存，内容相同的音符复用测量结果。
        val allNotes = parts.flatMap { it.bars }.flatMap { it.notes }
        val widths = allNotes.associate { n ->
            checkCancelled()
            val key = ScoreEngravingCache.WidthKey(
                ScoreRhythm.base(n), ScoreRhythm.dots(n), abs(n.alter),
                n.graces.size,
                n.verses.values.toList() + listOf(n.lyric, n.chord, n.mark)
            )
            // Widths are capped so one note never exceeds a row: for a single non-staff part the
            // cap is 368 - 22 - 24 = 322.
            n.id to widthCache.getOrPut(key) { cache.measuredWidths += 1; width(n) }.coerceAtMost(contentRight - contentLeft - signatureReserve)
        }
        // Per-scene wrap line counts, used only while measuring row metrics.
        val lineCache = mutableMapOf<Triple<String, Float, Float>, Int>()
        // Start tick of each note in each bar: notes of 4, 2 and 2 ticks start at 0, 4 and 6.
        val tickIndices = parts.map { part -> part.bars.map { bar ->
            var tick = 0; bar.notes.map { n -> tick.also { tick += n.ticks } }
        } }
        // Inverse of tickIndices, mapping start tick to note index; where notes share a start
        // tick, the later one wins.
        val tickToIndex = tickIndices.map { bars -> bars.map { ticks -> ticks.withIndex().associate { it.value to it.index } } }
        // Note id to position in the part's flattened note sequence across all bars.
        val idToIndex = parts.map { part -> part.bars.flatMap { it.notes }.withIndex().associate { it.value.id to it.index } }
        // Non-lyric links as flattened index ranges per part, dropping links whose ends are absent
        // in that part or reversed; these feed lane counting.
        val linkRanges = idToIndex.map { index -> p.links.filter { it.kind != "lyric" }.mapNotNull {
            val start = index[it.start]; val end = index[it.end]
            if (start == null || end == null || end < start) null else start..end
        } }

        // 一个小节在一行中的片段：若干拍点列及其宽度。
        data class Piece(val bar: Int, val ticks: List<Int>, val widths: List<Float>, val forced: Boolean, val gutter: Float, val continuesAfter: Boolean) { val width get() = this.widths.sum() + signatureReserve }
        val pieces = mutableListOf<Piece>()
        for (barIndex in 0 until bars) {
            checkCancelled()
            // Tick column to its widest note width across parts.
            val needs = sortedMapOf<Int, Float>()
            val breakTicks = mutableSetOf<Int>()
            // 记录带演奏记号的拍点，可拆分处的间隔据此加宽。
            val decoratedTicks = mutableSetOf<Int>()
            // 每个拍点取所有声部中最宽的音符宽度。
            parts.forEach { part ->
                val bar = part.bars.getOrNull(barIndex) ?: return@forEach
                var tick = 0
                bar.notes.forEach { note ->
                    needs[tick] = maxOf(needs[tick] ?: 0f, widths.getValue(note.id))
                    // 段落标记所在拍点作为强制换行点。
                    if (note.paragraphBefore) breakTicks += tick
                    if (ScorePerformance.flags(note) > 0) decoratedTicks += tick
                    tick += note.ticks
                }
            }
            // A bar with no notes in any part still gets one 72-wide column at tick 0.
            if (needs.isEmpty()) needs[0] = 72f
            val keys = needs.keys.toList(); val columnAt = keys.withIndex().associate { it.value to it.index }
            // Beat length in ticks for each part's time signature, with bar values overriding
            // project values when positive.
            val tickUnits = parts.mapNotNull { part -> part.bars.getOrNull(barIndex)?.let { bar ->
                val b = if (bar.beats > 0) bar.beats else p.beats; val u = if (bar.beatUnit > 0) bar.beatUnit else p.beatUnit
                ScoreBeatGrouping.beatTicks(b, u)
            } }.distinct()
            // Difference array over column boundaries: after summing, index i counts protected
            // ranges covering the boundary before column i.
            val protected = IntArray(keys.size + 1)
            // Blocks the boundaries before columns a+1 through b; a range over columns 1 to 3
            // blocks breaks before columns 2 and 3 but not before 1 or 4. A single-column range
            // protects nothing.
            fun protect(from: Int, to: Int) {
                val a = columnAt.getValue(from); val b = columnAt.getValue(to)
                if (a < b) { protected[a + 1]++; protected[b + 1]-- }
            }
            parts.forEachIndexed { partIndex, part -> part.bars.getOrNull(barIndex)?.let { bar ->
                val starts = tickIndices[partIndex][barIndex]
                val noteCount = bar.notes.size
                val signatureBeats = if (bar.beats > 0) bar.beats else p.beats
                val signatureUnit = if (bar.beatUnit > 0) bar.beatUnit else p.beatUnit
                val beams = ScoreEngraving.beamGroups(bar, 0, noteCount, signatureBeats, signatureUnit)
                // Beam groups hold note indices, and the start ticks of their first and last notes
                // bound the protected range.
                beams.forEach { protect(starts[it.first()], starts[it.last()]) }
                // 同一组标识覆盖的整个范围不可拆分。
                val ranges = mutableMapOf<String, IntRange>()
                bar.notes.forEachIndexed { noteIndex, n ->
                    (n.rhythm?.layers?.map { it.group }.orEmpty() + listOfNotNull(n.tuplet?.group))
                        .forEach { ranges[it] = IntRange(ranges[it]?.first ?: starts[noteIndex], starts[noteIndex]) }
                }
                ranges.values.forEach { protect(it.first, it.last) }
            } }
            // 仅当整个范围都处在零保护覆盖时才允许拆分；局部重叠必须整体进入下一视觉行。
            var open = 0
            // Running sum of the difference array; an entry is true when no range covers that
            // boundary, so a new piece may begin there.
            val noSplitColumn = buildList(keys.size + 1) { repeat(keys.size + 1) { open += protected[it]; add(open == 0) } }
            // 拍点是否位于所有拍组划分下的新拍组起点。
            val rhythmGroupStart = keys.indices.map { it > 0 && tickUnits.all { unit -> keys[it] / unit > keys[it - 1] / unit } }
            // An extra BEAT_GAP follows a column only when the next column is a free beat boundary
            // and either column carries performance markings.
            val splitGutter = keys.indices.map { index -> if (index + 1 < keys.size && rhythmGroupStart[index + 1] && noSplitColumn[index + 1] && (keys[index] in decoratedTicks || keys[index + 1] in decoratedTicks)) ScoreBeatGrouping.BEAT_GAP else 0f }
            // prefix[i] is the width of the first i columns, including their trailing gaps.
            val prefix = DoubleArray(needs.size + 1)
            needs.values.forEachIndexed { index, width -> prefix[index + 1] = prefix[index] + width + splitGutter[index] }
            // 列区间 [from, to) 的宽度，不含末列之后的间隔。
            fun pieceWidth(from: Int, to: Int): Float = (prefix[to] - prefix[from] - splitGutter[to - 1]).toFloat()
            // Paragraph starts split the bar into segments that are filled independently, so a
            // break always falls at them.
            val breaks = listOf(0) + keys.indices.filter { it > 0 && keys[it] in breakTicks } + listOf(keys.size)
            breaks.zipWithNext().forEach { (segmentStart, segmentEnd) ->
                var start = segmentStart
                while (start < segmentEnd) {
                    checkCancelled()
                    // A piece always takes at least one column, even if that column alone is wider
                    // than the available width.
                    var end = start + 1
                    // 在可用宽度内尽量多放入拍点列。
                    while (end < segmentEnd) {
                        // The 0.01 tolerance absorbs float rounding from the double prefix sums.
                        if (pieceWidth(start, end + 1) + signatureReserve <= contentRight - contentLeft + 0.01f) end++ else break
                    }
                    // 优先在可拆分且为拍组起点的位置断开，其次在任一可拆分位置断开。
                    if (end < segmentEnd) (start + 1..end).lastOrNull { noSplitColumn[it] && rhythmGroupStart[it] }?.let { end = it }
                        ?: (start + 1..end).lastOrNull { noSplitColumn[it] }?.let { end = it }
                    // If neither search finds a free boundary, end stays at the widest fit and the
                    // piece is cut inside a protected range.
                    val pieceTicks = (start until end).map { col -> keys[col] }
                    // A piece that continues a split bar, or starts at a bar's breakBefore or at a
                    // paragraph tick, is forced onto a new row; continuesAfter marks that more
                    // columns of the bar follow.
                    val piece = Piece(barIndex, pieceTicks, (start until end).map { col -> needs.values.elementAt(col) + if (col + 1 < end) splitGutter[col] else 0f }, start > 0 || p.bars.getOrNull(barIndex)?.breakBefore == true || pieceTicks.first() in breakTicks, signatureReserve, end < keys.size)
                    pieces += piece
                    start = end
                }
            }
        }
        // Rows stack downward from the bottom of the header.
        val rowSegments = mutableListOf<ScorePainter.Segment>(); var top = header(p)
        var visualRowIndex = 0
        var pieceIndex = 0
        while (pieceIndex < pieces.size) {
            checkCancelled()
            val row = mutableListOf<Piece>()
            var used = 0f
            // The first piece of a row is always taken; later ones stop on a forced piece, on
            // overflowing the width, or on reaching measuresPerLine pieces.
            while (true) {
                val piece = pieces[pieceIndex]
                val lastRowBar = row.lastOrNull()?.let { p.bars.getOrNull(it.bar) }
                // keepWithNext on the row's last bar lets the next bar's piece exceed the per-line
                // count, but not the width or a forced break.
                val keepVisible = lastRowBar?.keepWithNext == true && row.lastOrNull()?.bar != piece.bar
                if (row.isNotEmpty() && (piece.forced || used + piece.width > contentRight - contentLeft || (row.size >= p.measuresPerLine && !keepVisible))) break
                row += piece; used += piece.width; pieceIndex++
                if (pieceIndex >= pieces.size) break
            }
            // Each part gets its own strip of the row, stacked one under another with separate
            // metrics.
            parts.forEachIndexed { partIndex, part ->
                // 片段各拍点在本声部对应的音符下标。
                fun indices(piece: Piece): List<Int> = piece.ticks.mapNotNull { tick -> tickToIndex[partIndex].getOrNull(piece.bar)?.get(tick) }
                val rowNotes = row.flatMap { piece -> indices(piece).map { part.bars[piece.bar].notes[it] } }
                // 行内最高八度影响非空记谱声部的基线位置。
                val topOct = rowNotes.flatMap { note -> listOf(note) + note.graces.map { it.note() } }.maxOfOrNull { maxOf(0, it.octave) } ?: 0
                // Flattened index span of the row's notes, -1 when the part has none here, so no
                // link range or link overlaps.
                val minIndex = rowNotes.minOfOrNull { idToIndex[partIndex].getValue(it.id) } ?: -1
                val maxIndex = rowNotes.maxOfOrNull { idToIndex[partIndex].getValue(it.id) } ?: -1
                // Lanes are assigned only for link ranges overlapping the row; the highest lane
                // plus one is the lane count.
                val laneCount = ScoreLinkLanes.assign(linkRanges[partIndex].filter { minIndex >= 0 && it.first <= maxIndex && it.last >= minIndex }).maxOrNull()?.plus(1) ?: 0
                // Unlike linkRanges, links of every kind that have a stored layout and overlap the
                // row count toward vertical reserves.
                val links = p.links.filter { link ->
                    val a = idToIndex[partIndex][link.start]
                    val b = idToIndex[partIndex][link.end]
                    link.layout != null && a != null && a <= maxIndex && b != null && b >= minIndex
                }.map { it.layout!! }
                val tupletGroups = rowNotes.flatMap { note -> note.rhythm?.layers?.map { it.group } ?: listOfNotNull(note.tuplet?.group) }.distinct()
                // 取本行出现的连音组的布局。
                val tupletLayouts = tupletGroups.mapNotNull { p.tupletLayouts?.get(it) }
                val rowBottomReserve = row.maxOf { p.bars.getOrNull(it.bar)?.endingOffset?.coerceAtLeast(0f) ?: 0f }
                // Space above for upper links is the upward offset plus any arch beyond 16:
                // offsetY -10 and arch 30 give 10 + 14 = 24.
                val linkTop = links.filter { it.side >= 0 }.maxOfOrNull { (-it.offsetY + (it.arch - 16f).coerceAtLeast(0f)).coerceAtLeast(0f) } ?: 0f
                val tupletTop = tupletLayouts.filter { it.side >= 0 }.maxOfOrNull { (-it.offsetY - 12f).coerceAtLeast(0f) } ?: 0f
                val topReserve = maxOf(linkTop, tupletTop)
                val bottomReserve = maxOf(rowBottomReserve, tupletLayouts.filter { it.side >= 0 }.maxOfOrNull { (it.offsetY).coerceAtLeast(0f) } ?: 0f)
                // Lower links reserve their offset plus half the arch plus 14, lower tuplet
                // brackets their offset plus 20, and the larger becomes linkHeight.
                val lowerReserve = links.filter { it.side < 0 }.maxOfOrNull { (it.offsetY + it.arch / 2f + 14f).coerceAtLeast(0f) } ?: 0f
                val lowerNativeReserve = tupletLayouts.filter { it.side < 0 }.maxOfOrNull { (it.offsetY + 20f).coerceAtLeast(0f) } ?: 0f
                val linkHeight = maxOf(lowerReserve, lowerNativeReserve)
                val layout = rowNotes.map { it.deepCopy() }
                val widthsRow = rowNotes.map { widths.getValue(it.id) }
                // Row metrics are keyed by the notes, their widths, notation, key, clefs, lanes
                // and reserves, so rows equal in all of these reuse one measurement.
                val key = ScoreEngravingCache.RowKey(
                    layout, widthsRow, part.notation, p.key,
                    row.map { part.clefAt(it.bar) }, laneCount,
                    listOf(topReserve, bottomReserve, linkHeight)
                )
                val metrics = cache.rows.getOrPut(key) {
                    cache.measuredRows += 1
                    fun localLines(text: String, wide: Float, textSize: Float): Int {
                        if (text.isEmpty()) return 0
                        val wrapKey = Triple(text, wide, textSize)
                        return lineCache.getOrPut(wrapKey) { wrap(text, wide, textSize).size }
                    }

                    // Non-staff notation uses a fixed pitch extent of 8.
                    val measuredStaffPitches = if (part.notation != "五线谱") 8 else row.maxOfOrNull { piece ->
                        ScoreStaffPainter.offsets(
                            indices(piece).map { part.bars[piece.bar].notes[it] },
                            p.key,
                            part.clefAt(piece.bar)
                        ).maxOrNull() ?: 8
                    } ?: 8
                    val rhythmVisualDepth = rowNotes.maxOfOrNull { note -> note.rhythm?.layers?.size ?: if (note.tuplet == null) 0 else 1 } ?: 0
                    val chordRows = rowNotes.maxOfOrNull { localLines(it.chord, widths.getValue(it.id) - 12f, 9f) } ?: 0
                    // 每层连音括号各占 16 的高度。
                    var workingHeight = topReserve + 46f + bottomReserve + rhythmVisualDepth * 16
                    val ornamentLift = if (rowNotes.any { it.ornament != 0 }) 20 else 0
                    workingHeight += ornamentLift
                    // Chords sit below the top reserves, tuplet brackets and ornament lift; each
                    // extra chord line pushes later content down by 11.
                    val chordY = workingHeight
                    workingHeight += (chordRows - 1) * 11
                    // Links start 24 below, and each lane after the first adds 10.
                    val linkY = workingHeight + 24f + (laneCount - 1).coerceAtLeast(0) * 10
                    val noteBottom = rowNotes.flatMap { it.graces }.maxOfOrNull { 28f + (it.extraPitches ?: emptyList()).size * 15 + it.octave.coerceAtLeast(0) * 4 } ?: 0f
                    val staffBaseline = if (part.notation == "五线谱") maxOf(28f, measuredStaffPitches * 3.5f + 26f) else maxOf(topOct * 4 + 28f, noteBottom)
                    // With no reserves, one bracket layer, one chord line, no lanes and numbered
                    // notation with top octave 1 and no graces: working height 62, staff baseline
                    // 32, baseline max(68, 74 + 32) = 106.
                    val baseline = maxOf(
                        68f,
                        (if (laneCount > 0) linkY + 10f else workingHeight + 12f) + staffBaseline
                    )
                    // Four verse bands, each the most wrapped lines in any note times 13 plus 4,
                    // so an absent verse still takes 4; verse 1 reads the main lyric.
                    val verses = (1..4).map { verse -> (rowNotes.maxOfOrNull { localLines(lyric(it, verse), widths.getValue(it.id) - 12f, 10f) }?.let { it * 13 + 4 } ?: 4).toFloat() }
                    // Staff notation measures the space below the staff per piece; other notations
                    // whose name contains "线谱" reserve 28, and the rest none.
                    val lowerSpace = if (part.notation == "五线谱") row.maxOf { piece ->
                        ScoreStaffPainter.lowerSpace(
                            indices(piece).map { part.bars[piece.bar].notes[it] },
                            p.key,
                            part.clefAt(piece.bar)
                        )
                    }
                    else if (part.notation.contains("线谱")) 28f else 0f
                    // 下侧连线放在谱面下方空间之下。
                    val reservedBottomSpace = lowerSpace + linkHeight
                    val contentHeight = baseline + 40f + reservedBottomSpace + verses.sum()
                    val markRows = rowNotes.maxOfOrNull { localLines(it.mark, widths.getValue(it.id) - 12f, 8f) } ?: 0
                    // Height is at least 126, adding 11 per wrapped mark line below the content.
                    ScoreEngravingCache.Metrics(
                        baseline, verses, reservedBottomSpace,
                        maxOf(126f, contentHeight + markRows * 11), chordY, linkY, rhythmVisualDepth,
                        topReserve, lowerSpace
                    )
                }
                val height = metrics.height
                var x = contentLeft
                row.forEach { piece ->
                    // 行内剩余宽度平均分给各片段，片段内再平均分给各拍点。
                    val pieceWidth = (contentRight - contentLeft - used) / row.size + piece.width
                    val barTicks = tickIndices[partIndex].getOrNull(piece.bar).orEmpty()
                    val noteIndices = indices(piece)
                    // Hit boxes start 12 left of the end of the signature reserve and run from 20
                    // below the row top to 8 above its bottom.
                    var noteCursor = x + signatureReserve - 12f
                    val xTicks = piece.ticks.mapIndexed { rank, tick ->
                        val right = noteCursor + piece.widths[rank] + (contentRight - contentLeft - used) / row.size / piece.ticks.size
                        val hitBox = RectF(noteCursor, top + 20f, right, top + height - 8f)
                        noteCursor = hitBox.right
                        tick to hitBox
                    }.toMap()
                    // The note range is half-open; with no notes for this part in the piece it is
                    // 0 until 0.
                    rowSegments += ScorePainter.Segment(
                        piece.bar,
                        noteIndices.firstOrNull() ?: 0,
                        noteIndices.lastOrNull()?.plus(1) ?: 0,
                        RectF(x, top, x + pieceWidth, top + height),
                        partIndex,
                        xTicks,
                        barTicks,
                        metrics.baseline,
                        visualRowIndex,
                        metrics.verses,
                        metrics.low,
                        metrics.chordY,
                        metrics.linkY,
                        metrics.rhythmDepth,
                        piece.continuesAfter,
                        metrics.decorationTop,
                        metrics.nativeLow
                    )
                    x += pieceWidth
                }
                // Each part's strip moves top down, so the next part or row starts below it.
                top += height
            }
            // The row index counts visual rows and is shared by all parts stacked in the row.
            visualRowIndex += 1
        }
        // Total height adds a 24 bottom margin.
        return ScorePainter.Scene(rowSegments, top + 24f, widths)
    }

    /**
     * Verse 1 is the note's lyric; verses 2 to 4 come from the verses map and are blank when
     * absent.
     */
    private fun lyric(note: ScoreNote, verse: Int): String = if (verse == 1) note.lyric else note.verses[verse].orEmpty()
}
