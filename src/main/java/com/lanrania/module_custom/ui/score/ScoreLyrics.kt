/*
 * Keeps a score's lyrics for verses 1 to 4 in two matching forms. The first is words written on
 * notes, plus "lyric" links that stretch a word over later notes. The second is ordered lines of
 * tokens that point at note ids, with text that has no note held as pending lyrics. current
 * rebuilds the token lines from notes, links and pending entries. connect, moveLine, removeLine
 * and setWord edit those tokens and then call apply, which checks them and rewrites note words,
 * links, pending entries and stored lines together. prepare and targets spread a new text over the
 * sounding notes (degree > 0) in score order.
 */
package com.lanrania.module_custom.ui.score

import java.text.Normalizer
import kotlin.math.max

object ScoreLyrics {
    /**
     * Verse 1 reads the note's lyric field and other verses read its verses map; a verse with no
     * entry reads as the empty string.
     */
    private fun word(note: ScoreNote, verse: Int) = if (verse == 1) note.lyric else note.verses[verse] ?: ""

    /**
     * True when every code point is in one of the Unicode punctuation categories listed; tokens
     * only ever passes non-empty items here.
     */
    private fun punctuation(value: String) = value.codePoints().toArray().all {
        Character.getType(it) in listOf(
            Character.DASH_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt()
        )
    }

    // 有空白时按空白切分；无空白时含拉丁字母则整行为一个 token，否则逐字符切分。
    // 纯标点 token 并入前一个 token（开头的标点并入下一个）。
    fun tokens(text: String): List<String> {
        // NFC composes characters where it can, so the per-character split below keeps a letter
        // and its mark together. For example, "你好，世界" gives 你, 好，, 世, 界. A text made only of
        // punctuation gives an empty list, because pending is never flushed.
        val value = Normalizer.normalize(text, Normalizer.Form.NFC).trim()
        val raw = when {
            value.isEmpty() -> emptyList()
            value.any { it.isWhitespace() } -> value.split(Regex("\\s+")).filter { it.isNotBlank() }
            value.any { it in 'a'..'z' || it in 'A'..'Z' } -> listOf(value)
            else -> value.codePoints().toArray().map { String(Character.toChars(it)) }
        }
        return buildList {
            var pending = ""
            raw.forEach { item ->
                if (punctuation(item)) if (isEmpty()) pending += item else this[lastIndex] += item else { add(pending + item); pending = "" }
            }
        }
    }

    /**
     * Returns the sounding-note ids from start through the farthest end of this verse's lyric
     * links that begin at start. For example, start at index 3 with a link ending at index 5 gives
     * the ids at 3, 4 and 5; with no link it gives just the start id. An end that is not a
     * sounding note gives -1, which max folds back to the start.
     */
    private fun span(p: ScoreProject, start: String, verse: Int): MutableList<String> {
        val notes = p.allNotes().filter { it.degree > 0 }
        val startIndex = notes.indexOfFirst { it.id == start }; if (startIndex < 0) return mutableListOf()
        val maxIndex = p.links.filter { it.kind == "lyric" && (it.verse ?: 1) == verse && it.start == start }
            .maxOfOrNull { link -> notes.indexOfFirst { it.id == link.end } }
        return notes.subList(startIndex, max(startIndex, maxIndex ?: startIndex) + 1).map { it.id }.toMutableList()
    }

    // 未绑定的 token 按文本消耗本段的 pending；剩余的 pending 追加到最后一行。
    fun current(p: ScoreProject, verse: Int): List<ScoreLyricLine> {
        require(verse in 1..4)
        val notes = p.allNotes()
        // Bound notes carry a word or start a lyric link in this verse. Each one leaves the map
        // once a stored token claims it, so a second token with the same first note cannot claim
        // it again. The notes left over are those that no token points at.
        val bound = notes.filter {
            word(it, verse).isNotBlank() ||
                p.links.any { link -> link.kind == "lyric" && (link.verse ?: 1) == verse && link.start == it.id }
        }.associateBy { it.id }.toMutableMap()
        val pending = p.pendingLyrics.filter { it.verse == verse }.toMutableList()
        val result = (p.lyricLines ?: emptyList()).filter { it.verse == verse }.map { line ->
            line.copy(tokens = line.tokens.mapNotNull { old ->
                val token = old.snapshot()
                val noteId = token.noteIds.firstOrNull()
                // A token whose first note is still bound takes its text and span fresh from the
                // score. A skipped token stays but loses its notes. Any other token survives only
                // by using up an unused pending entry with the same text; otherwise it is dropped.
                val note = noteId?.let { bound.remove(it) }
                if (note != null) { token.text = word(note, verse); token.noteIds = span(p, note.id, verse) }
                else if (token.skipped) token.noteIds.clear()
                else { val i = pending.indexOfFirst { it.text == token.text }; if (i < 0) return@mapNotNull null else { token.noteIds.clear(); pending.removeAt(i) } }
                token
            }.toMutableList())
        }.toMutableList()
        // With no stored lines, one line holding the draft text is created, which also gives
        // insert and the pending step below a last line to use.
        if (result.isEmpty()) result += ScoreLyricLine(verse = verse, raw = if (verse == 1) p.lyricsDraft else p.lyricDrafts[verse] ?: "")
        // Notes bound in the score but named by no token are slotted in by score order.
        notes.filter { it.id in bound }.forEach { note -> insert(result, ScoreLyricToken(text = word(note, verse), noteIds = span(p, note.id, verse)), notes) }
        // Pending text that no token matched is added at the end of the last line, with no notes.
        pending.forEach { result.last().tokens += ScoreLyricToken(text = it.text) }
        return result
    }

    /**
     * Puts the token before the first token, scanning lines in order, whose first note comes later
     * in notes than the token's own first note. Tokens without notes are passed over in that test.
     * If none qualifies, the token goes at the end of the last line, so lines must not be empty.
     */
    private fun insert(lines: List<ScoreLyricLine>, token: ScoreLyricToken, notes: List<ScoreNote>) {
        val target = notes.indexOfFirst { it.id == token.noteIds.firstOrNull() }
        lines.forEach { line ->
            val index = line.tokens.indexOfFirst { it.noteIds.firstOrNull()?.let { id -> notes.indexOfFirst { n -> n.id == id } > target } == true }
            if (index >= 0) { line.tokens.add(index, token); return }
        }
        lines.last().tokens += token
    }

    // 从起点开始返回可绑定的发声音符，跳过已被起点之后的歌词延长线占用的后续音符。
    fun targets(p: ScoreProject, verse: Int, startNoteId: String? = null): List<ScoreNote> {
        require(verse in 1..4)
        val notes = p.allNotes().filter { it.degree > 0 }
        val startIndex = startNoteId?.let { id -> notes.indexOfFirst { it.id == id }.also { require(it >= 0) { "请先选择一个发声音符" } } } ?: 0
        // Lyric links of this verse that start at or after the start block every note of their
        // span except their own start. For example, with sounding notes n0 to n4 and a link from
        // n1 to n3, starting at n0 yields n0, n1 and n4.
        val skipped = p.links.filter { it.kind == "lyric" && (it.verse ?: 1) == verse && notes.indexOfFirst { n -> n.id == it.start } >= startIndex }
            .flatMap { span(p, it.start, verse).drop(1) }.toSet()
        return notes.drop(startIndex).filter { it.id !in skipped || it.id == startNoteId }
    }

    // 返回乐谱中位于当前音符之后的第一个可绑定目标。
    fun nextTarget(p: ScoreProject, noteId: String, verse: Int): ScoreNote? {
        val notes = p.allNotes()
        val current = notes.indexOfFirst { it.id == noteId }
        // Positions are compared in the full note list, rests included. An unknown noteId gives -1
        // and so returns the first target.
        return targets(p, verse).firstOrNull { notes.indexOf(it) > current }
    }

    // 保留起点之前已有的歌词，再把新文本逐个 token 预分配到可绑定目标上。
    fun prepare(p: ScoreProject, text: String, verse: Int, startNoteId: String? = null): List<ScoreLyricLine> {
        val notes = p.allNotes()
        // The start index is taken among all notes, rests included, and splits the existing tokens
        // by score position.
        val startIndex = startNoteId?.let { id -> notes.indexOfFirst { it.id == id }.also { require(it >= 0) { "歌词起点已移除" } } } ?: 0
        // Without a start, the new text replaces the whole verse. With one, tokens starting before
        // it are kept, as are tokens without notes, and kept extensions are cut back so none
        // reaches the start.
        val existing = if (startNoteId == null) mutableListOf<ScoreLyricLine>()
        else current(p, verse).mapNotNull { line ->
            line.tokens.filterNot { token ->
                val id = token.noteIds.firstOrNull() ?: return@filterNot false
                notes.indexOfFirst { it.id == id } >= startIndex
            }.map { token ->
                token.snapshot().apply { noteIds.removeAll { id -> notes.indexOfFirst { it.id == id } >= startIndex } }
            }.takeIf { it.isNotEmpty() }?.let { line.copy(tokens = it.toMutableList()) }
        }.toMutableList()
        var previewTargets = targets(p, verse, startNoteId)
        val preview = text.lines().filter { it.isNotBlank() }.map { raw ->
            ScoreLyricLine(verse = verse, raw = raw, tokens = tokens(raw).map { token ->
                val note = previewTargets.getOrNull(0)?.also { previewTargets = previewTargets.drop(1) }
                ScoreLyricToken(
                    text = token,
                    noteIds = note?.let { span(p, it.id, verse) }?.toMutableList() ?: mutableListOf(),
                    language = if (token.any { it in 'a'..'z' || it in 'A'..'Z' }) "en" else "zh"
                )
            }.toMutableList())
        }.toMutableList()
        // Unless the start note begins a paragraph, the first new line continues the last kept
        // line, and that line's raw text is rebuilt from the merged token texts.
        if (existing.isNotEmpty() && preview.isNotEmpty() && notes.getOrNull(startIndex)?.paragraphBefore != true) {
            existing.last().tokens += preview.removeAt(0).tokens
            existing.last().raw = existing.last().tokens.joinToString(" ") { it.text }
        }
        return (existing + preview).toMutableList()
    }

    /**
     * Joins the non-blank token texts with spaces, and falls back to the line's raw text when none
     * remain.
     */
    private fun lineText(line: ScoreLyricLine) = line.tokens.mapNotNull { it.text.takeIf { value -> value.isNotBlank() } }
        .joinToString(" ").ifBlank { line.raw }

    fun draft(lines: List<ScoreLyricLine>) = lines.map(::lineText).filter(String::isNotBlank).joinToString("\n")

    // 按结构化歌词重写本段的音符歌词、歌词延长线、pending 与歌词行。
    fun apply(p: ScoreProject, lines: List<ScoreLyricLine>, verse: Int) {
        require(verse in 1..4); require(lines.all { it.verse == verse })
        // used collects every note id claimed across all tokens of this call.
        val notes = p.allNotes(); val byId = notes.associateBy { it.id }; val used = linkedSetOf<String>()
        // 校验：文本长度、目标仍为发声音符、音符不被重复占用、目标顺序递增。
        lines.flatMap { it.tokens }.filterNot { it.skipped }.forEach {
            require(it.text.length <= 200) { "歌词目标音符已变化，请重新绑定" }
            require(it.noteIds.all { id -> byId[id]?.degree?.let { degree -> degree > 0 } == true }) { "歌词目标音符已变化，请重新绑定" }
            it.noteIds.forEach { id -> require(used.add(id)) { "多个歌词重复占用同一音符，请调整绑定" } }
            // Indices must strictly increase: a token on notes at 2, 3, 5 passes, but 3, 2 fails.
            require(it.noteIds.map { id -> notes.indexOfFirst { n -> n.id == id } }.zipWithNext().all { (a, b) -> b > a }) { "歌词延长目标顺序错误" }
        }
        // Old lyric links of this verse that touch this project's notes are set aside, so that
        // matching ones can be restored with their layout.
        val oldLinks = p.links.filter { it.kind == "lyric" && (it.verse ?: 1) == verse && (byId.containsKey(it.start) || byId.containsKey(it.end)) }
        p.links.removeAll(oldLinks.toSet())
        // Every word of the verse is cleared first, so a note that no token names ends with no
        // lyric; for verse 1, paragraph marks are reset too.
        notes.forEach { if (verse == 1) { it.lyric = ""; it.paragraphBefore = false } else it.verses.remove(verse) }
        p.pendingLyrics.removeAll { it.verse == verse }
        lines.forEachIndexed { lineIndex, line ->
            line.tokens.forEachIndexed { tokenIndex, token ->
                if (!token.skipped && token.noteIds.isNotEmpty()) {
                    val note = byId.getValue(token.noteIds.first())
                    if (verse == 1) note.lyric = token.text else note.verses[verse] = token.text
                    // A paragraph starts at the first token of each line after the first, and only
                    // verse 1 records it.
                    if (verse == 1 && lineIndex > 0 && tokenIndex == 0) note.paragraphBefore = true
                    // 多音符 token 需要一条歌词延长线；已有相同端点的旧线时沿用其布局。
                    if (token.noteIds.size > 1) {
                        val end = token.noteIds.last()
                        // The check stops a second identical link. Verse 1 links are stored with a
                        // null verse, which every reader here treats as 1.
                        if (p.links.none { it.kind == "lyric" && (it.verse ?: 1) == verse && it.start == note.id && it.end == end }) {
                            oldLinks.firstOrNull { it.start == note.id && it.end == end }
                                ?.let { old ->
                                    p.links += old.copy(layout = old.layout?.copy())
                                    Unit
                                }
                                ?: (p.links.add(
                                    ScoreLink(
                                        note.id, end, "lyric", verse = verse.takeIf { it > 1 }
                                    )
                                ))
                        }
                    }
                } else if (!token.skipped && token.text.isNotBlank()) p.pendingLyrics += PendingLyric(token.text, verse)
            }
        }
        // Stored lines of other verses are kept. This verse's lines are replaced by snapshots
        // whose raw text is rebuilt by lineText.
        p.lyricLines = (p.lyricLines.orEmpty().filter { it.verse != verse } + lines.map { it.snapshot().apply { raw = lineText(it) } }).toMutableList()
    }

    // 端点只验证先后顺序，不要求紧邻。
    fun connect(p: ScoreProject, start: String, end: String, verse: Int) {
        val notes = p.allNotes().filter { it.degree > 0 }
        val a = notes.indexOfFirst { it.id == start }; val b = notes.indexOfFirst { it.id == end }
        require(a >= 0 && b > a) { "请选择两个发声音符作为延长线端点" }
        val ids = notes.subList(a, b + 1).map { it.id }
        val lines = current(p, verse); val tokens = lines.flatMap { it.tokens }
        // An existing token that starts at start keeps its text; otherwise a token with the note's
        // current word is inserted in score order.
        val token = tokens.firstOrNull { it.noteIds.firstOrNull() == start }
            ?: ScoreLyricToken(text = word(notes[a], verse), noteIds = mutableListOf(start)).also { insert(lines, it, notes) }
        // Other tokens are cut back before the range goes to this one, so apply's check against
        // notes claimed twice passes.
        displace(tokens, ids.toSet(), token)
        token.noteIds = ids.toMutableList(); token.skipped = false
        apply(p, lines, verse)
    }

    // 其它 token 从第一个落在 ids 中的音符起截断，避免同一音符被重复占用。
    private fun displace(tokens: List<ScoreLyricToken>, ids: Set<String>, except: ScoreLyricToken?) {
        // Example: a token on n2, n3, n4 with ids n3, n4, n5 keeps only n2. A token whose first
        // note overlaps loses all its notes, and if it has text it becomes pending on apply.
        // except is matched by identity.
        tokens.filter { it !== except }.forEach { token ->
            val overlap = token.noteIds.indexOfFirst(ids::contains)
            if (overlap >= 0) token.noteIds = token.noteIds.take(overlap).toMutableList()
        }
    }

    // 在原起点的 token 上重建目标集合，再由 apply 重写歌词延长线。
    fun moveLine(p: ScoreProject, old: ScoreLink, updated: ScoreLink) {
        val verse = old.verse ?: 1
        require(old.kind == "lyric" && updated.kind == "lyric" && (updated.verse ?: 1) == verse) { "歌词段号或连线类型不匹配" }
        val notes = p.allNotes().filter { it.degree > 0 }
        val start = notes.indexOfFirst { it.id == updated.start }; val end = notes.indexOfFirst { it.id == updated.end }
        require(start >= 0 && end > start) { "请选择两个发声音符作为延长线端点" }
        val lines = current(p, verse); val tokens = lines.flatMap { it.tokens }
        // The token is found by the old start and its notes are replaced, so its word moves to the
        // new start. If there is none, a token with empty text is inserted at the new start.
        val token = tokens.firstOrNull { it.noteIds.firstOrNull() == old.start }
            ?: ScoreLyricToken(noteIds = mutableListOf(updated.start)).also { insert(lines, it, notes) }
        val ids = notes.subList(start, end + 1).map { it.id }.toMutableList()
        displace(tokens, ids.toSet(), token)
        token.noteIds = ids; token.skipped = false
        apply(p, lines, verse)
    }

    // 起点属于其它声部时，用该声部的小节和歌词构造临时工程递归处理，再把歌词行写回该声部。
    fun removeLine(p: ScoreProject, link: ScoreLink) {
        if (p.allNotes().any { it.id == link.start }) {
            val verse = link.verse ?: 1
            val lines = current(p, verse)
            // Only a token spanning exactly from the link's start to its end is cut back to its
            // start note; apply then drops the link, since a single-note token gets none.
            lines.flatMap { it.tokens }.filter { it.noteIds.firstOrNull() == link.start && it.noteIds.lastOrNull() == link.end }
                .forEach { it.noteIds = it.noteIds.take(1).toMutableList() }
            apply(p, lines, verse); return
        }
        val part = p.otherParts.firstOrNull { it.bars.any { bar -> bar.notes.any { note -> note.id == link.start } } }
        // When the start is in no part, removing the link itself is all that is left to do.
        if (part == null) {
            p.links.remove(link)
            return
        }
        // apply assigns a new lyricLines list rather than editing the old one, so the result is
        // copied back to the part after the recursive call.
        val temporary = p.copy(
            lyricsDraft = part.lyricsDraft, bars = part.bars, otherParts = mutableListOf(),
            lyricDrafts = part.lyricDrafts, pendingLyrics = part.pendingLyrics,
            lyricLines = part.lyricLines
        )
        removeLine(temporary, link)
        part.lyricLines = temporary.lyricLines
    }

    fun setWord(p: ScoreProject, noteId: String, text: String, verse: Int, endNoteId: String? = null) {
        val notes = p.allNotes().filter { it.degree > 0 }
        val start = notes.indexOfFirst { it.id == noteId }
        // An unknown end note gives -1 and fails the check below.
        val end = endNoteId?.let { id -> notes.indexOfFirst { it.id == id } } ?: start
        require(start >= 0 && end >= start) { "请选择有效的发声音符范围" }
        require(text.length <= 200) { "单组歌词不能超过 200 字" }
        val ids = notes.subList(start, end + 1).map { it.id }
        val lines = current(p, verse); val tokens = lines.flatMap { it.tokens }
        val oldDraft = if (verse == 1) p.lyricsDraft else p.lyricDrafts[verse].orEmpty()
        val before = oldDraft.lines().map(ScoreLyrics::tokens).filter(List<String>::isNotEmpty)
        val after = lines.map { line -> line.tokens.map { it.text }.filter { it.isNotBlank() } }
            .filter(List<String>::isNotEmpty)
        // The draft is kept when it is non-blank and either yields no tokens or splits into
        // different per-line tokens than the current lyrics. For example, the draft "a b" differs
        // from the lines [a] and [b].
        val completeDraft = oldDraft.isNotBlank() && (before.isEmpty() || before != after)
        val token = tokens.firstOrNull { it.noteIds.firstOrNull() == noteId }
        // Other tokens lose their notes in the new range even when the text is blank, so clearing
        // one note also trims extensions that cross it.
        displace(tokens, ids.toSet(), token)
        // Blank text removes the token from its line, and any line left with no tokens gets a
        // blank raw text.
        if (text.isBlank()) { lines.forEach { line -> token?.let(line.tokens::remove); if (line.tokens.isEmpty()) line.raw = "" } }
        else {
            val target = token ?: ScoreLyricToken(noteIds = mutableListOf(noteId)).also { insert(lines, it, notes) }
            target.text = text.trim(); target.noteIds = ids.toMutableList(); target.skipped = false
        }
        apply(p, lines, verse)
        // 原草稿非空且与当前歌词切分不一致时保留原草稿；否则按保存后的歌词重建草稿。
        val rebuilt = draft(lines)
        if (!completeDraft) {
            if (verse == 1) p.lyricsDraft = rebuilt else p.lyricDrafts[verse] = rebuilt
        }
        // Unlike lineText, this rebuild has no fallback, so a line with no non-blank tokens gets
        // an empty raw text.
        p.lyricLines.orEmpty().filter { it.verse == verse }.forEach {
            it.raw = it.tokens.filter { item -> item.text.isNotBlank() }.joinToString(" ") { item -> item.text }
        }
    }

    /**
     * A token that touches any given id anywhere in its span is unbound in full. Its start note's
     * word and the lyric links starting there are cleared. Its text becomes pending in that part,
     * tagged with the start note's bar index (0 when not found), unless an identical pending entry
     * already exists.
     */
    fun unbind(p: ScoreProject, ids: Set<String>) {
        p.parts().forEach { part ->
            val notes = part.bars.flatMap { it.notes }; val byId = notes.associateBy { it.id }
            part.lyricLines.orEmpty().forEach { line ->
                line.tokens.filter { it.noteIds.any(ids::contains) }.forEach { token ->
                    val noteId = token.noteIds.firstOrNull(); val note = noteId?.let(byId::get)
                    // 清除起点音符上的歌词和以它为起点的歌词延长线，文本转入 pending。
                    if (note != null) if (line.verse == 1) note.lyric = "" else note.verses.remove(line.verse)
                    // Links are removed from the project-wide list, whichever part holds the note.
                    p.links.removeAll { it.kind == "lyric" && (it.verse ?: 1) == line.verse && it.start == noteId }
                    if (!token.skipped && token.text.isNotBlank() && part.pendingLyrics.none {
                            it.verse == line.verse && it.text == token.text && it.noteId == noteId
                        }) part.pendingLyrics.add(PendingLyric(token.text, line.verse, part.bars.indexOfFirst { bar ->
                            bar.notes.any { it.id == noteId }
                        }.coerceAtLeast(0), noteId.orEmpty()))
                    token.noteIds.clear()
                }
            }
        }
    }

    fun syllableSuggestion(word: String): List<String> {
        // A hyphenated word splits at its hyphens, and empty pieces are dropped.
        if (word.contains('-')) return word.split('-').filter { it.isNotBlank() }
        // Each match is a run of vowels plus the non-vowels after it, ignoring case and counting y
        // as a vowel, and its end becomes a cut point. For example, "water" gives cuts at 3 and 5,
        // so "wat" and "er".
        val cutPoints = Regex("(?i)[aeiouy]+[^aeiouy]*").findAll(word).map { it.range.last + 1 }.toList()
        // 元音组少于两个时不拆分。
        if (cutPoints.size < 2) return listOf(word)
        var last = 0
        // Leading consonants fall into the first piece, because cutting starts at 0.
        val parts = buildList { cutPoints.forEach { add(word.substring(last, it)); last = it } }
        return if (last < word.length) parts.dropLast(1) + (parts.last() + word.substring(last)) else parts
    }
}
