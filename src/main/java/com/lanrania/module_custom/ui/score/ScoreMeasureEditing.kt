/*
 * Keeps every bar of a ScoreProject no longer than its expected tick count. insert splices a clip
 * into a bar and then runs reflow from that bar. reflow keeps the notes that fit, splits a note
 * that crosses the bar line, pushes the overflow to the start of the next bar and creates bars as
 * needed. It returns a map from old note ids to the ids of their last pieces, so callers can find
 * moved notes again. organize reflows the whole score and then pads short bars.
 */
package com.lanrania.module_custom.ui.score

/** 小节排布：超长小节在小节线处拆分并顺移，不足的小节补齐时值 */
object ScoreMeasureEditing {

    /**
     * Every base value in plain, single-dotted and double-dotted form, without duplicates and
     * longest first, so spell can always take the largest value that fits.
     */
    private val durations = ScoreRhythm.bases
        .flatMap { (0..2).map { d -> ScoreRhythm.dotted(it, d) } }.distinct().sortedDescending()

    fun address(p: ScoreProject, id: String): NoteAddress? {
        p.bars.forEachIndexed { bar, scoreBar ->
            val index = scoreBar.notes.indexOfFirst { it.id == id }
            if (index >= 0) return NoteAddress(bar, index)
        }
        return null
    }

    /** 在音符或小节线后插入片段，并自动排布 */
    internal fun insert(p: ScoreProject, bar: Int, after: Int, clip: ScoreClip): NoteAddress {
        require(clip.notes.isNotEmpty()) { "没有可插入的音符" }
        val notes = p.bars[bar].notes
        // A negative after appends the clip to the end of the bar; otherwise it goes right after
        // that note, clamped to 0..size.
        val index = if (after < 0) notes.size else (after + 1).coerceIn(0, notes.size)
        val previous = notes.getOrNull(index - 1)
            ?: p.bars.take(bar).asReversed().firstNotNullOfOrNull { it.notes.lastOrNull() }
        val following = notes.getOrNull(index)
            ?: p.bars.drop(bar + 1).firstNotNullOfOrNull { it.notes.firstOrNull() }
        // The neighbours may come from earlier or later bars; a tie joining them is dropped
        // because the clip now sits between them.
        if (previous != null && following != null) {
            p.links.removeAll { it.kind == "tie" && it.start == previous.id && it.end == following.id }
        }
        notes.addAll(index, clip.notes)
        p.links.addAll(clip.links)
        if (clip.lyricLines.isNotEmpty()) p.lyricLines = ((p.lyricLines ?: emptyList()) + clip.lyricLines).toMutableList()
        val moved = reflow(p, bar)
        val insertedId = clip.notes.last().id
        // reflow may have split the last inserted note, so the address points to its final piece.
        val currentId = moved[insertedId] ?: insertedId
        return address(p, currentId) ?: error("插入位置已变化")
    }

    /** 把超长小节在小节线处拆开，并把多出的音符顺移到下一小节 */
    fun reflow(p: ScoreProject, from: Int = 0): Map<String, String> {
        val moved = mutableMapOf<String, String>()
        var bar = from
        while (bar < p.bars.size) {
            val target = p.expectedTicks(bar)
            val notes = p.bars[bar].notes
            // Notes carried forward are put at the start of the next bar, which is checked on the
            // next pass, so overflow cascades until every bar fits.
            if (notes.sumOf { it.ticks } <= target) { bar++; continue }
            val kept = mutableListOf<ScoreNote>()
            val carried = mutableListOf<ScoreNote>()
            var used = 0
            notes.forEach { note ->
                val room = target - used
                when {
                    room <= 0 -> carried += note
                    note.ticks <= room -> { kept += note; used += note.ticks }
                    // Notes in tuplets or rhythm groups, and notes with graces, ornaments or
                    // techniques, are never split; the exception aborts the reflow after earlier
                    // bars may already have changed.
                    note.tuplet != null || note.rhythm != null -> throw IllegalArgumentException("小节线落在连音音符内部，请先调整该连音组的起点或时值")
                    note.graces.isNotEmpty() || note.ornament != 0 || note.technique.isNotBlank() ->
                        throw IllegalArgumentException("带倚音或演奏记号的音符跨越小节，请先调整该音符时值")
                    else -> {
                        // The note becomes pieces for the part before the bar line followed by
                        // pieces for the rest; later pieces lose lyric, chord, mark and flags so
                        // these appear once.
                        val split = (spell(room) + spell(note.ticks - room)).mapIndexed { index, ticks ->
                            note.deepCopy(index > 0).also {
                                it.ticks = ticks
                                if (index > 0) {
                                    it.lyric = ""; it.verses.clear(); it.chord = ""; it.chordSymbol = null
                                    it.mark = ""; it.paragraphBefore = false; it.explicitNatural = false
                                }
                            }
                        }
                        kept += split.take(spell(room).size)
                        carried += split.drop(spell(room).size)
                        extendReferences(p, note, split)
                        val lastId = split.last().id
                        // Ids that already pointed to this note are redirected, so a note split
                        // across several bars maps to its final fragment.
                        moved.entries.filter { it.value == note.id }.forEach { it.setValue(lastId) }
                        moved[note.id] = lastId
                        used = target
                    }
                }
            }
            p.bars[bar].notes = kept
            if (p.bars.size >= 1000 && bar >= p.bars.lastIndex) throw IllegalArgumentException("曲谱最多 1000 小节")
            // When a new bar is appended, other parts are padded so that all parts keep the same
            // bar count.
            if (bar == p.bars.lastIndex) {
                p.bars.add(ScoreBar())
                p.otherParts.forEach { part -> while (part.bars.size < p.bars.size) part.bars.add(ScoreBar()) }
            }
            p.bars[bar + 1].notes.addAll(0, carried)
            // A tuplet group that now spans several bars becomes a rhythm spec with one ratio, and
            // its tuplet field is cleared.
            val groups = (kept + carried).mapNotNull { it.tuplet?.group }.distinct()
            groups.forEach { group ->
                val groupNotes = p.allNotes().filter { it.tuplet?.group == group }
                val spans = p.bars.count { item -> item.notes.any { it.tuplet?.group == group } }
                if (spans > 1) groupNotes.forEach { note ->
                    val old = note.tuplet!!
                    note.rhythm = ScoreRhythmSpec(old.base, old.dots, listOf(ScoreRatio(old.group, old.actual, old.normal, old.index, old.actual)))
                    note.tuplet = null
                }
            }
            bar++
        }
        return moved
    }

    /**
     * Non-tie links ending at the original note and ties starting from it move to the last piece.
     * Lyric tokens gain the new piece ids, and pitched pieces are tied together. Each nonblank
     * verse gets a lyric extender unless one already starts at the original note.
     */
    private fun extendReferences(p: ScoreProject, original: ScoreNote, pieces: List<ScoreNote>) {
        val lastId = pieces.last().id
        p.links.forEach { link ->
            if (link.kind != "tie" && link.end == original.id) link.end = lastId
            if (link.kind == "tie" && link.start == original.id) link.start = lastId
        }
        (p.lyricLines ?: emptyList()).flatMap { it.tokens }.forEach { token ->
            val index = token.noteIds.indexOf(original.id)
            if (index >= 0) token.noteIds.addAll(index + 1, pieces.drop(1).map { it.id })
        }
        if (original.degree > 0) pieces.zipWithNext().forEach { (left, right) -> p.links.add(ScoreLink(left.id, right.id, "tie")) }
        val verses = (original.verses.toMap() + mapOf(1 to original.lyric)).filterValues { it.isNotBlank() }
        verses.keys.forEach { verse ->
            val hasTail = p.links.any { it.kind == "lyric" && (it.verse ?: 1) == verse && it.start == original.id }
            if (!hasTail) p.links.add(ScoreLink(original.id, lastId, "lyric", if (verse == 1) null else verse))
        }
    }

    /**
     * Greedy: with values 480 and 240, the input 720 becomes [480, 240]; a remainder below the
     * smallest value is emitted as is.
     */
    fun spell(ticks: Int): List<Int> {
        require(ticks > 0)
        val out = mutableListOf<Int>()
        var left = ticks
        while (left > 0) {
            val next = durations.firstOrNull { it <= left } ?: left
            out += next
            left -= next
        }
        return out
    }

    /** 补齐小节不足的时值 */
    fun fill(p: ScoreProject, bar: Int): Boolean {
        // Missing time is added as rests; the result tells whether anything was added.
        val target = p.expectedTicks(bar)
        val used = p.bars[bar].notes.sumOf { it.ticks }
        val missing = target - used
        if (missing <= 0) return false
        p.bars[bar].notes.addAll(spell(missing).map { ScoreNote(degree = 0, ticks = it) })
        return true
    }

    fun organize(p: ScoreProject) {
        reflow(p)
        // A pickup bar 0 that already has notes is never padded; an empty one is.
        p.bars.indices.filter { if (it == 0 && p.pickup && p.bars[0].notes.isNotEmpty()) it != 0 else true }.forEach { fill(p, it) }
    }
}
