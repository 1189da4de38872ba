/*
 * Captures selected notes with the links and lyric tokens among them into a self-contained clip,
 * and makes renumbered copies of it for pasting. capture copies the selection out of a
 * ScoreProject. fresh then gives the notes, lyric lines, tokens and group codes new ids, and
 * remaps every reference through old-to-new tables so that repeated pastes never collide. fresh
 * relies on capture's filtering: every link end and token note id must be a clip note.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

/**
 * 跟粘贴目标无关的"原样"剪贴板内容：
 * notes＋它们之间的 links＋这些 note 上的歌词 token（token 里的 note id 指向 clip 内部的 note）。
 */
internal data class ScoreClip(
    val notes: List<ScoreNote>,
    val links: List<ScoreLink>,
    val lyricLines: List<ScoreLyricLine> = emptyList(),
) {
    /** 深拷贝一份全新内容：note／歌词行／token id 全部重新生成，连音组与节奏层的组码也换新；
     *  links 的两端与 token 的 note 引用按新旧 id 对照表重映射。 */
    fun fresh(): ScoreClip {
        val freshNotes = notes.map { it.deepCopy(freshId = true) }
        // Zipping pairs each original note with its copy by position. getValue throws if a link or
        // token names a note outside this map.
        val idMap = notes.zip(freshNotes).associate { (o, n) -> o.id to n.id }
        // 连音组码按片段整体换新：同一个旧组码映射到同一个新组码
        val tupletRegen = notes.mapNotNull { it.tuplet?.group }.distinct()
            .associateWith { UUID.randomUUID().toString() }
        // Each distinct old group gets one random code, so notes of the same tuplet stay grouped
        // together but apart from the source and from earlier pastes.
        freshNotes.forEach { n -> n.tuplet = n.tuplet?.let { t -> t.copy(group = tupletRegen.getValue(t.group)) } }
        // 节奏层组码同样按片段整体换新
        val rhythmRegen = notes.flatMap { it.rhythm?.layers ?: emptyList() }.map { it.group }.distinct()
            .associateWith { UUID.randomUUID().toString() }
        freshNotes.forEach { n ->
            n.rhythm = n.rhythm?.let { r ->
                r.copy(layers = r.layers.map { it.copy(group = rhythmRegen.getValue(it.group)) })
            }
        }
        val freshLines = lyricLines.map { line ->
            line.copy(
                id = java.util.UUID.randomUUID().toString(),
                tokens = line.tokens.map { t ->
                    t.copy(
                        id = java.util.UUID.randomUUID().toString(),
                        noteIds = t.noteIds.map { idMap.getValue(it) }.toMutableList(),
                    )
                }.toMutableList(),
            )
        }
        val freshLinks = links.map {
            // The layout is copied so the new link does not share its layout object with the
            // clip's link.
            it.copy(start = idMap.getValue(it.start), end = idMap.getValue(it.end), layout = it.layout?.copy())
        }
        return ScoreClip(freshNotes, freshLinks, freshLines)
    }

    companion object {
        /** 从选中 notes 抓取剪贴板内容。连线只保留两端都在选中集内的；歌词只留这些 note 上的 token，
         *  歌词行文本按保留下来的 token 重新拼接，没有 token 的行整行丢弃。 */
        fun capture(project: ScoreProject, selection: List<NoteAddress>): ScoreClip {
            // Note order follows the selection order. Each address indexes bars and notes
            // directly.
            val notes = selection.map { project.bars[it.bar].notes[it.note].deepCopy() }
            val ids = notes.map { it.id }.toSet()
            // 要求选中片段里的连音组完整
            ScoreTuplets.requireComplete(notes)
            // Example: a token on notes [a, b, c] with selection {a, c} is kept as [a, c]. A token
            // starting at b is dropped, even if its later notes are selected.
            val clipLines = (project.lyricLines ?: emptyList()).mapNotNull { line ->
                // 按 token 首个 note 是否在选中集内过滤，token 的 noteIds 只保留选中集内的
                val tokens = line.tokens.filter { it.noteIds.firstOrNull() in ids }
                    .map { t -> t.copy(noteIds = t.noteIds.filter { it in ids }.toMutableList()) }
                    .toMutableList()
                if (tokens.isEmpty()) null
                else line.copy(raw = tokens.joinToString(" ") { it.text }, tokens = tokens)
            }
            val clipLinks = project.links.filter { it.start in ids && it.end in ids }
                .map { it.copy(layout = it.layout?.copy()) }
            return ScoreClip(notes, clipLinks, clipLines)
        }
    }
}
