/*
 * Creates, checks, re-times and removes tuplet groups, which are runs of notes in one bar that
 * share a group id, a ratio from ratios, a base, a dot count and a 0-based index. create stamps a
 * fresh group onto a contiguous selection. problem and validate check that stored groups are still
 * consistent, requireComplete guards edits, and clear and setDuration rewrite notes' tuplet and
 * ticks. Notes carrying a non-null rhythm are passed to ScoreAdvancedRhythm first.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

internal object ScoreTuplets {
    // Supported tuplet ratios: actual note count to normal note count
    val ratios = linkedMapOf(3 to 2, 5 to 4, 6 to 4, 7 to 4)

    fun requireComplete(notes: List<ScoreNote>) {
        ScoreAdvancedRhythm.requireComplete(notes)
        // Each group in the selection must be fully present: member count equals actual and the
        // indexes are exactly 0 until actual, so a group cannot be edited in part.
        notes.filter { it.tuplet != null }.groupBy { it.tuplet!!.group }.values.forEach { group ->
            val first = group.first().tuplet!!
            require(group.size == first.actual && group.map { it.tuplet!!.index }.sorted() == (0 until first.actual).toList()) { "请完整选择连音组，或先取消连音分组" }
        }
    }

    // Returns an error message if the tuplet group in the bar is malformed, otherwise null
    fun problem(bar: ScoreBar, id: String): String? = runCatching {
        // Any exception in this block, including first() when no note has the id, becomes the same
        // message through runCatching.
        val indexes = bar.notes.indices.filter { bar.notes[it].tuplet?.group == id }
        val tuplet = bar.notes[indexes.first()].tuplet!!
        // Members must be adjacent, for example indexes 4, 5, 6 give 6 - 4 + 1 = 3 for a triplet.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")) && ratios[tuplet.actual] == tuplet.normal && tuplet.base in ScoreRhythm.bases && tuplet.dots in 0..2 && indexes.size == tuplet.actual && indexes.last() - indexes.first() + 1 == tuplet.actual)
        indexes.forEachIndexed { order, index -> val note = bar.notes[index]; require(note.tuplet == tuplet.copy(index = order) && note.ticks == note.tuplet!!.ticks()) }
    }.fold({ null }, { "连音组不完整或时值不符，请整组选取编辑，或取消分组" })

    fun validate(part: ScorePart) {
        val groups = mutableSetOf<String>()
        // groups spans all bars, so an id seen again in a later bar fails as a cross-bar group.
        part.bars.forEachIndexed { barIndex, bar ->
            bar.notes.mapNotNull { it.tuplet?.group }.distinct().forEach { id ->
                require(groups.add(id)) { "第 ${barIndex + 1} 小节：暂不支持跨小节连音组" }
                problem(bar, id)?.let { throw IllegalArgumentException("第 ${barIndex + 1} 小节：$it") }
            }
        }
    }

    fun create(p: ScoreProject, range: List<NoteAddress>, actual: Int) {
        require(range.size == actual && range.map { it.bar }.distinct().size == 1) { "请选择同一小节内连续 $actual 个音符或休止符" }
        // Positions 2, 3, 4 pass because 4 - 2 + 1 = 3, but 2, 3, 5 fail.
        require(range.map { it.note }.distinct().size == actual && range.maxOf { it.note } - range.minOf { it.note } + 1 == actual) { "连音音符必须连续" }
        val notes = range.sortedBy { it.note }.map { p.bars[it.bar].notes[it.note] }
        requireComplete(notes)
        val base = ScoreRhythm.base(notes.first())
        val dots = ScoreRhythm.dots(notes.first())
        require(notes.all { ScoreRhythm.base(it) == base && ScoreRhythm.dots(it) == dots } && base in ScoreRhythm.bases) { "请先统一选区基础时值与附点" }
        // A quintuplet gets normal 4 from ratios, and any actual not in ratios is rejected.
        val id = UUID.randomUUID().toString(); val normal = ratios[actual] ?: error("暂不支持该连音比例")
        notes.forEachIndexed { index, note -> note.rhythm = null; note.tuplet = ScoreTuplet(id, actual, normal, base, dots, index); note.ticks = note.tuplet!!.ticks() }
    }

    fun clear(p: ScoreProject, notes: List<ScoreNote>, restoreWritten: Boolean) {
        if (notes.any { it.rhythm != null }) ScoreAdvancedRhythm.clear(p, notes, restoreWritten)
        val ids = notes.mapNotNull { it.tuplet?.group }.toSet()
        // Clears every note of the touched groups across the project, not only the passed notes.
        p.allNotes().filter { it.tuplet?.group in ids }.forEach { note ->
            if (restoreWritten) note.ticks = note.tuplet!!.written(); note.tuplet = null
        }
    }

    fun setDuration(notes: List<ScoreNote>, base: Int? = null, dots: Int? = null) {
        requireComplete(notes)
        if (notes.any { it.rhythm != null }) {
            ScoreAdvancedRhythm.modify(notes, base, dots)
            // The remaining notes with a null rhythm are re-timed by a recursive call that takes
            // the plain path.
            setDuration(notes.filter { it.rhythm == null }, base, dots)
            return
        }
        // Every new tuplet and tick value is computed first and only then assigned.
        notes.map { note ->
            val nextBase = base ?: ScoreRhythm.base(note); val nextDots = dots ?: ScoreRhythm.dots(note)
            val nextTuplet = note.tuplet?.copy(base = nextBase, dots = nextDots)
            Triple(note, nextTuplet, nextTuplet?.ticks() ?: ScoreRhythm.dotted(nextBase, nextDots))
        }.forEach { it.first.tuplet = it.second; it.first.ticks = it.third }
    }
}
