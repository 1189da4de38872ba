/*
 * Builds lookup tables from a painted score scene in one pass in init. Segments are grouped into
 * rows per part and system, sorted by top, and each note gets an anchor point and per-verse lyric
 * Y positions keyed by its id. Hit rectangles are collected and filed by row, and links are
 * resolved into spans between indexed notes. visibleRows relies on the row sort to binary-search a
 * vertical range, and visibleHitIds maps those rows back to their hit indices.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.PointF
import android.graphics.RectF

class ScoreSceneIndex(p: ScoreProject, scene: ScorePainter.Scene) {
    data class Note(
        val segment: ScorePainter.Segment,
        val point: PointF,
        val lyricY: Float,
        val lyricYs: List<Float> = emptyList()
    )

    data class Span(
        val link: ScoreLink,
        val first: Note,
        val last: Note
    )

    data class Row(
        val part: Int,
        val system: Int,
        val segments: List<ScorePainter.Segment>,
        val top: Float,
        val bottom: Float,
        val maxOctave: Int
    )

    val notes: MutableMap<String, Note> = linkedMapOf()
    val hits: MutableList<ScorePainter.Hit> = mutableListOf()
    /**
     * Maps (part, system) to indices into hits, so visible rows yield their hits without scanning
     * the whole list.
     */
    private val hitIdsByRow = linkedMapOf<Pair<Int, Int>, MutableList<Int>>()
    val rows: List<Row>
    val systems: Map<Int, List<Row>>
    val spans: List<Span>
    private val parts = p.parts()

    init {
        // One row per (system, part), sorted top to bottom.
        rows = scene.segments.groupBy { it.part to it.system }.values.map { segments ->
            val first = segments.first()
            val part = parts[first.part]
            // Highest octave among the notes this row's segments cover, with negative octaves
            // counted as 0; octaves -1, 2, 1 give 2, and a row without notes gives 0.
            val maxOctave = segments.fold(0) { value, segment ->
                value.coerceAtLeast(
                    part.bars.getOrNull(segment.bar)?.notes.orEmpty()
                        .subList(segment.from, segment.until)
                        .fold(0) { octave, note -> octave.coerceAtLeast(note.octave.coerceAtLeast(0)) }
                )
            }
            Row(first.part, first.system, segments, segments.minOf { it.bounds.top }, segments.maxOf { it.bounds.bottom }, maxOctave)
        }.sortedBy { row -> row.top }
        systems = rows.groupBy { row -> row.system }
        scene.segments.forEach { segment ->
            val hitStart = hits.size
            val bar = parts[segment.part].bars.getOrNull(segment.bar)
            // An empty segment still gets a hit area for the whole bar.
            if (segment.from == segment.until) {
                hits += ScorePainter.Hit(
                    segment.bar,
                    -1,
                    RectF(segment.bounds.left + 4f, segment.bounds.top + 22f, segment.bounds.right - 4f, segment.bounds.top + 88f),
                    segment.part
                )
            }
            for (index in segment.from until segment.until) {
                val note = bar!!.notes[index]
                // Every note start must have an entry in slots, or getValue throws.
                val slot = segment.slots.getValue(segment.starts[index])
                val baseline = segment.bounds.top + segment.baseline
                val lyricLines = ScoreLayout.wrap(note.lyric, scene.noteWidth(note) - 12f, 10f).size
                // Y position of each of the four verse lines under the note.
                val lyricYs = (1..4).map { verse ->
                    val lyric = if (verse == 1) note.lyric else note.verses[verse].orEmpty()
                    val lines = ScoreLayout.wrap(lyric, scene.noteWidth(note) - 12f, 10f).size
                    // For example, verse 3 with verseHeights starting 20, 15 and a lyric wrapping
                    // to 2 lines gives baseline + 40 + lowSpace + 35 + 13.
                    baseline + 40f + segment.lowSpace + segment.verseHeights.take(verse - 1).sum() + (lines - 1).coerceAtLeast(0) * 13
                }
                // A later segment holding the same note id replaces the earlier entry.
                notes[note.id] = Note(
                    segment,
                    PointF(slot.left + 16f + ScoreGraceNotes.prefixWidth(note, scene.noteWidth(note)), baseline),
                    lyricYs.first(),
                    lyricYs
                )
                // The hit carries the note's index within its bar, while an empty segment's
                // bar-wide hit uses -1.
                hits += ScorePainter.Hit(segment.bar, index, RectF(slot), segment.part)
            }
            hitIdsByRow.getOrPut(segment.part to segment.system) { mutableListOf() } += hitStart until hits.size
        }
        // Links are kept only when both ends exist in the same part and do not run backwards.
        spans = p.links.mapNotNull { link ->
            val first = notes[link.start] ?: return@mapNotNull null
            val last = notes[link.end] ?: return@mapNotNull null
            // Ends within the same system are kept whatever their horizontal order.
            if (first.segment.part != last.segment.part || last.segment.system < first.segment.system) return@mapNotNull null
            Span(link, first, last)
        }
    }

    fun visibleRows(top: Float, bottom: Float): List<Row> {
        // Binary search for the first row whose bottom reaches the visible top.
        var low = 0
        var high = rows.size
        while (low < high) {
            val middle = (low + high) ushr 1
            // The search assumes bottoms rise in the same order as the sorted tops.
            if (rows[middle].bottom < top) low = middle + 1 else high = middle
        }
        // Extends past low while row tops stay at or above the visible bottom; with tops 0, 100,
        // 200 and bottom 150, end becomes 2, and if none qualify the result is empty.
        val end = (low until rows.size).takeWhile { index -> rows[index].top <= bottom }.lastOrNull()?.plus(1) ?: low
        return rows.subList(low, end)
    }

    /**
     * Ids come grouped by row in top-to-bottom order.
     */
    fun visibleHitIds(top: Float, bottom: Float): List<Int> =
        visibleRows(top, bottom).flatMap { row -> hitIdsByRow[row.part to row.system].orEmpty() }
}
