/*
 * Holds the editing operations on a score project: pitch replacement and transposition, ties,
 * slurs and lyric lines, deletion of notes and bars, tick quantization, lyric restoration and
 * swapping the main part with another part. Every operation mutates the ScoreProject or its notes
 * in place, addressing notes either by NoteAddress (bar index, note index) in the main part's bars
 * or by note id. Lyric bookkeeping goes through ScoreLyrics and tuplet checks through
 * ScoreTuplets, and these run before any note is removed. Lyrics of deleted notes are kept as
 * PendingLyric entries so restoreLyric can later bind them to another note.
 */
package com.lanrania.module_custom.ui.score

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 乐谱的编辑操作：音高、连线、删除、量化与声部切换。 */
object ScoreEditing {
    /**
     * Notes inside a tuplet or with a rhythm keep their own ticks, so the group's total length is
     * not changed by the new duration; spelling hints (pitchStep, explicitNatural) are always
     * reset.
     */
    fun replacePitch(
        note: ScoreNote,
        degree: Int,
        octave: Int,
        duration: Int
    ) = note.copy(
        degree = degree,
        octave = octave,
        ticks = if (note.tuplet != null || note.rhythm != null) {
            note.ticks
        } else duration,
        pitchStep = "",
        explicitNatural = false
    )

    /**
     * Addresses come out in reading order, bar by bar and then note by note, so indexes into this
     * list follow score order.
     */
    fun addresses(p: ScoreProject): List<NoteAddress> =
        p.bars.flatMapIndexed { bar, b -> b.notes.indices.map { NoteAddress(bar, it) } }

    fun range(
        p: ScoreProject,
        start: String,
        end: String
    ): List<NoteAddress> {
        val all = addresses(p)
        val i = all.indexOfFirst { p.bars[it.bar].notes[it.note].id == start }
        val j = all.indexOfFirst { p.bars[it.bar].notes[it.note].id == end }
        if (i < 0) return emptyList()
        // The start and end ids may be given in either order; if the end id is missing, j falls
        // back to i and the result is just the start note, e.g. i=3, j=-1 gives subList(3, 4).
        return all.subList(min(i, j.takeIf { it >= 0 } ?: i), max(i, j.takeIf { it >= 0 } ?: i) + 1)
    }

    /**
     * Converts a MIDI number into degree, octave and sharp relative to the key; for example, when
     * keyOffset returns 0, midi 61 gives d=1, pc=1, so degree 1, octave 0, alter 1, and midi 59
     * gives d=-1, pc=11, degree 7, octave -1.
     */
    fun setPitch(n: ScoreNote, midi: Int, key: String) {
        require(midi in 12..119) { "移调后的音高超出支持范围" }
        n.explicitNatural = false
        val d = midi - 60 - ScoreNote.keyOffset(key)
        val pc = Math.floorMod(d, 12)
        n.degree = intArrayOf(1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7)[pc]
        n.octave = Math.floorDiv(d, 12)
        n.alter = if (pc in listOf(1, 3, 6, 8, 10)) 1 else 0
    }

    fun transpose(
        p: ScoreProject,
        addresses: List<NoteAddress>,
        semitones: Int
    ) {
        // Projects whose notation equals 节奏谱 are returned untouched, and p.validate is not called
        // for them.
        if (p.notation == "节奏谱") return
        addresses.forEach { a ->
            val n = p.bars[a.bar].notes[a.note]
            // 休止符不参与移调
            if (n.degree == 0) return@forEach
            // Each grace note is turned into a temporary ScoreNote so the same setPitch mapping
            // applies to it; its extra pitches are shifted by raw semitones.
            n.graces = n.graces.map { g ->
                val gn = g.note()
                setPitch(gn, gn.midi(p.key) + semitones, p.key)
                g.copy(
                    degree = gn.degree,
                    octave = gn.octave,
                    alter = gn.alter,
                    pitchStep = "",
                    explicitNatural = false,
                    extraPitches = g.extraPitches?.map { it + semitones }
                )
            }.toMutableList()
            ScoreChords.transpose(n, semitones)
            // n.midi is read before setPitch overwrites degree, octave and alter, so the shift
            // starts from the old pitch; a result outside 12..119 throws from setPitch.
            setPitch(n, n.midi(p.key) + semitones, p.key)
            n.extraPitches = n.extraPitches.map { it + semitones }.toMutableList()
            // Only fingering that was filled in automatically is cleared, because it no longer
            // matches the new pitch.
            if (n.fingeringAuto) n.fingering = ""
            n.pitchStep = ""
        }
        p.validate()
    }

    fun connect(
        p: ScoreProject,
        start: String,
        end: String,
        kind: String,
        verse: Int = 1
    ) {
        val range = range(p, start, end)
        require(range.size >= 2) { "请先选择至少两个音符" }
        val first = p.bars[range.first().bar].notes[range.first().note]
        val last = p.bars[range.last().bar].notes[range.last().note]
        require(first.degree != 0 && last.degree != 0) { "连线端点不能是休止符" }
        require(kind in listOf("tie", "slur", "lyric"))
        // A tie needs exactly two adjacent notes with the same sounding pitch and the same chord
        // tones.
        if (kind == "tie") {
            require(
                range.size == 2 && first.midi(p.key) == last.midi(p.key) &&
                    first.extraPitches == last.extraPitches
            ) { "延音线必须连接相邻且音高相同的两个音符" }
        }
        // Lyric lines are handled by ScoreLyrics and never added to p.links here.
        if (kind == "lyric") {
            ScoreLyrics.connect(p, first.id, last.id, verse)
            return
        }
        // Removing an identical link first means connecting the same pair twice leaves a single
        // link.
        p.links.removeAll {
            it.start == first.id && it.end == last.id && it.kind == kind
        }
        p.links.add(ScoreLink(first.id, last.id, kind))
    }

    fun removeLink(p: ScoreProject, link: ScoreLink) {
        if (link.kind == "lyric") ScoreLyrics.removeLine(p, link) else p.links.remove(link)
    }

    fun clearLinks(
        p: ScoreProject,
        ids: Set<String>,
        verse: Int? = null
    ) {
        // Lyric links with no verse count as verse 1; with verse null, lyric links of every verse
        // are removed. Non-lyric links are always removed when either end is in ids.
        p.links.filter {
            (it.start in ids || it.end in ids) &&
                (it.kind != "lyric" || verse == null || (it.verse ?: 1) == verse)
        }.toList().forEach { removeLink(p, it) }
    }

    fun delete(p: ScoreProject, selection: List<NoteAddress>) {
        // The tuplet check runs before anything changes, so a partial tuplet selection throws with
        // the project unchanged.
        ScoreTuplets.requireComplete(selection.map { p.bars[it.bar].notes[it.note] })
        selection.forEach {
            val n = p.bars[it.bar].notes[it.note]
            (n.verses + mapOf(1 to n.lyric)).forEach { (v, t) ->
                if (t.isNotBlank()) p.pendingLyrics.add(PendingLyric(t, v, it.bar, n.id))
            }
        }
        val ids = selection.map { p.bars[it.bar].notes[it.note].id }.toSet()
        ScoreLyrics.unbind(p, ids)
        p.bars.forEach { b -> b.notes.removeAll { it.id in ids } }
        p.links.removeAll { it.start in ids || it.end in ids }
    }

    fun quantize(p: ScoreProject, grid: Int) {
        // Only these four tick grids are accepted.
        require(grid in listOf(120, 240, 480, 160))
        // 量化会改写全部声部时长，含连音组时拒绝执行，避免抹平连音。
        p.parts().forEach { part ->
            part.bars.forEach { bar -> bar.notes.forEach { n ->
                require(n.tuplet == null && n.rhythm == null) { "包含连音组，请关闭导入量化以保留连音语义" }
            } }
        }
        // 每小节按累计起点吸附到网格，每个音符至少占一个网格。
        p.parts().forEach { part ->
            part.bars.forEach { bar ->
                var raw = 0
                var onset = 0
        bar.notes.forEach { n ->
            raw += n.ticks
            // The cumulative raw onset is snapped and the previous snapped onset subtracted, so
            // rounding errors do not pile up; with grid 240 and ticks 250 and 230, raw 250 snaps
            // to 240 and raw 480 to 480, giving 240 and 240.
            val snapped = ((raw.toDouble() / grid).roundToInt() * grid - onset)
                .coerceAtLeast(grid)
            n.ticks = snapped
            onset += snapped
        }
            }
        }
    }

    fun deleteBar(p: ScoreProject, index: Int) {
        // 被删小节中的连音组必须完整。
        ScoreTuplets.requireComplete(p.parts().flatMap { it.bars.getOrNull(index)?.notes.orEmpty() })
        // Ids are gathered from the same bar index in every part, so lyrics bound to any of them
        // are unbound in one call.
        val ids = p.parts().flatMap { it.bars.getOrNull(index)?.notes.orEmpty().map { n -> n.id } }.toSet()
        ScoreLyrics.unbind(p, ids)
        p.parts().forEachIndexed { partIndex, part ->
            val deleted = part.bars.getOrNull(index)?.notes.orEmpty()
            // 首个声部的待定歌词保存在谱子上，其余声部各自保存。
            val pending = if (partIndex == 0) p.pendingLyrics else part.pendingLyrics
            deleted.forEach { n ->
                (n.verses + mapOf(1 to n.lyric)).forEach { (v, t) ->
                    if (t.isNotBlank()) pending += PendingLyric(t, v, index, n.id)
                }
            }
            // 移除与被删音符相连的连线。
            val idSet = deleted.map { it.id }
            p.links.removeAll { it.start in idSet || it.end in idSet }
            if (index in part.bars.indices) {
                // A part is never left without bars: deleting its only bar replaces it with an
                // empty ScoreBar.
                if (part.bars.size == 1) part.bars[0] = ScoreBar() else part.bars.removeAt(index)
            }
            // Pending lyrics that belonged to later bars move back by one so their bar index still
            // points at the same music.
            pending.forEach { if (it.bar > index) it.bar -= 1 }
        }
    }

    fun restoreLyric(
        p: ScoreProject,
        pendingIndex: Int,
        target: NoteAddress
    ) {
        val pending = p.pendingLyrics[pendingIndex]
        val note = p.bars[target.bar].notes[target.note]
        require(note.degree > 0) { "请选择有音高的音符" }
        // Verse 1 lives in lyric, other verses in the verses map; a missing entry counts as empty.
        val existing = if (pending.verse == 1) note.lyric else note.verses[pending.verse].orEmpty()
        require(existing.isBlank()) { "该音符已有歌词，请先调整原词" }
        val targets = ScoreLyrics.targets(p, pending.verse)
        require(targets.any { it.id == note.id }) { "该音符正在延长前一个字，请先调整歌词延长线" }
        val lines = ScoreLyrics.current(p, pending.verse)
        val token = lines.flatMap { it.tokens }.firstOrNull {
            it.text == pending.text && it.noteIds.isEmpty() && !it.skipped
        } ?: ScoreLyricToken(text = pending.text).also { lines.last().tokens.add(it) }
        token.noteIds = mutableListOf(note.id)
        ScoreLyrics.apply(p, lines, pending.verse)
    }

    fun switchPart(p: ScoreProject, index: Int) {
        require(index in p.otherParts.indices)
        // 将当前主声部打包成声部数据塞回备选
        val current = ScorePart(
            name = p.partName,
            instrument = p.instrument,
            bars = p.bars,
            notation = p.notation,
            lyricsDraft = p.lyricsDraft,
            lyricDrafts = p.lyricDrafts,
            pendingLyrics = p.pendingLyrics,
            clef = p.clef,
            tuning = p.tuning,
            capo = p.capo,
            lyricLines = p.lyricLines,
            partId = p.partId
        )
        val incoming = p.otherParts[index]
        // The incoming part is padded with empty bars to the longest part's bar count.
        val target = p.parts().maxOf { it.bars.size }
        while (incoming.bars.size < target) incoming.bars.add(ScoreBar())
        // 换入声部沿用主谱对应小节的属性，只保留自己的音符与谱号。
        incoming.bars = incoming.bars.mapIndexed { i, b ->
            p.bars.getOrNull(i)?.let {
                it.copy(
                    notes = b.notes,
                    clef = b.clef
                )
            } ?: b
        }.toMutableList()
        p.partName = incoming.name
        p.partId = incoming.partId
        p.instrument = incoming.instrument
        p.bars = incoming.bars
        p.notation = incoming.notation
        p.clef = incoming.clef
        p.tuning = incoming.tuning
        p.capo = incoming.capo
        p.lyricsDraft = incoming.lyricsDraft
        p.lyricDrafts = incoming.lyricDrafts
        p.pendingLyrics = incoming.pendingLyrics
        p.lyricLines = incoming.lyricLines
        // The former main part takes the incoming part's slot, so switching back with the same
        // index restores it.
        p.otherParts[index] = current
    }

    fun playOrder(p: ScoreProject) = ScoreStructure.order(p)
}
