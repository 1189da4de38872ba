/*
 * Checks each part of a project, or only the first, for wrong bar lengths, unplayable tab
 * positions, invalid slur/tie links, structure problems and pending lyrics, and returns ScoreIssue
 * records minus ignored ids. Each part is judged through a project copy that holds only its own
 * bars and pending lyrics. fillUnderfull reruns collect and pads short bars with rests in place.
 */
package com.lanrania.module_custom.ui.score

/** Document-level score validation for the current part or every voice/staff. */
object ScoreIssues {
    fun collect(p: ScoreProject, allParts: Boolean = true, includeIgnored: Boolean = false): List<ScoreIssue> {
        val out = mutableListOf<ScoreIssue>()
        p.parts().let { if (allParts) it else it.take(1) }.forEachIndexed { partIndex, part ->
            val partProject = p.copy(bars = part.bars, links = mutableListOf(), pendingLyrics = part.pendingLyrics)
            part.bars.forEachIndexed { barIndex, bar ->
                val got = bar.notes.sumOf { it.ticks }
                val exp = partProject.expectedTicks(barIndex)
                // A short pickup first bar is tolerated (960 of 1920 ticks), but an empty one (0
                // ticks) is still reported as underfull.
                val pickupPartial = barIndex == 0 && p.pickup && got in 1 until exp
                if (got != exp && !pickupPartial) {
                    // An overfull bar blames the first note whose running total exceeds the
                    // expectation (ticks 960, 960, 480 against 1920 pick the third); an underfull
                    // bar blames its last note, or none if the bar is empty.
                    val culprit = if (got > exp) {
                        var passed = 0
                        bar.notes.firstOrNull { passed += it.ticks; passed > exp }
                    } else bar.notes.lastOrNull()
                    val kind = if (got > exp) "overfull" else "underfull"
                    out += ScoreIssue(kind, partIndex, barIndex,
                        culprit?.id,
                        "第 ${barIndex + 1} 小节${if (got > exp) "超拍" else "欠拍"}：${got / 480.0} / ${exp / 480.0} 四分拍")
                }
                // Tab positions are checked only when every part is scanned; null means the pitch
                // cannot be placed on a string and fret.
                if (allParts && part.notation in listOf("吉他六线谱", "尤克里里四线谱", "贝司四线谱")) {
                    bar.notes.forEachIndexed { noteIndex, note ->
                        if (ScoreNotation.positions(note, p.key, part.notation, part.tuning, part.capo) == null) {
                            out += ScoreIssue("fingering", partIndex, barIndex, note.id,
                                "第 ${barIndex + 1} 小节 · 音符 ${noteIndex + 1}：弦品与音高不符或无法分配，请重新编辑弦品",
                            )
                        }
                    }
                }
            }
            val allNotes = part.bars.flatMap { it.notes }
            val ids = allNotes.map { it.id }
            p.links.filter { it.start in ids || it.end in ids }.forEach { link ->
                val a = ids.indexOf(link.start)
                val b = ids.indexOf(link.end)
                // A link is invalid when its start is outside this part, or its end is missing or
                // not after the start; a tie is also invalid when its notes are not adjacent,
                // either is a rest, or their pitches or extra pitches differ.
                if (a < 0 || b <= a || (link.kind == "tie" && (
                        b != a + 1 ||
                            allNotes[a].degree == 0 ||
                            allNotes[b].degree == 0 ||
                            allNotes[a].midi(p.key) != allNotes[b].midi(p.key) ||
                            allNotes[a].extraPitches.sorted() != allNotes[b].extraPitches.sorted()
                        ))
                ) {
                    // Reports against the start note when it exists, else the end; an id found in
                    // no bar falls back to bar 0.
                    val orphan = if (a >= 0) link.start else link.end
                    val barIndex = part.bars.indexOfFirst { bar -> bar.notes.any { it.id == orphan } }.coerceAtLeast(0)
                    out += ScoreIssue("link", partIndex, barIndex, orphan,
                        "第 ${barIndex + 1} 小节：${if (link.kind == "tie") "延音" else "连线"}关联无效")
                }
            }
            ScoreStructure.locatedProblems(partProject).forEach { problem ->
                out += ScoreIssue("structure", partIndex, problem.bar, null, problem.message)
            }
            part.pendingLyrics.forEach { pending ->
                val barIndex = pending.bar.coerceIn(0, part.bars.lastIndex)
                out += ScoreIssue(
                    "lyric",
                    partIndex,
                    barIndex,
                    pending.noteId.ifBlank { null },
                    "第 ${barIndex + 1} 小节：第 ${pending.verse} 段歌词待对齐「${pending.text.take(16)}」",
                    pending.verse,
                )
            }
        }
        return if (includeIgnored) out else out.filterNot { it.id in (p.ignoredIssues ?: emptySet()) }
    }


    /** Deterministically repairs only underfull bars by adding minimal rests. */
    fun fillUnderfull(p: ScoreProject): Int {
        // Ignored issues and tolerated pickup bars are never targets, since collect filters them
        // out first.
        val targets = collect(p).filter { it.kind == "underfull" }
        var changed = 0
        targets.forEach { issue ->
            val part = p.parts()[issue.part]
            val bar = part.bars[issue.bar]
            val exp = p.copy(bars = part.bars).expectedTicks(issue.bar)
            val got = bar.notes.sumOf { it.ticks }
            val missing = exp - got
            if (missing > 0) {
                bar.notes += ScoreMeasureEditing.spell(missing).map { ScoreNote(degree = 0, ticks = it) }
                changed += 1
            }
        }
        return changed
    }
}
