/*
 * Builds a newline-separated summary of the editable differences between two ScoreProject
 * snapshots. describe first compares the header fields. It then pairs parts by index and compares
 * each pair's properties, bar fingerprints and lyric drafts. Last, it compares the links after
 * mapping them to note positions. Note ids are left out of both the bar and the link comparisons,
 * so regenerated ids alone never show up as changes.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.Gson

object ScoreComparison {
    fun describe(before: ScoreProject, after: ScoreProject): String {
        val items = mutableListOf<String>()

        // Adds an entry only when the two strings differ; for example, a bpm of 120 against 120
        // adds nothing.
        fun text(item: String, a: String, b: String) {
            if (a != b) items += "$item：$a → $b"
        }
        text("标题", before.title, after.title)
        text("调号", before.key, after.key)
        text("拍号", "${before.beats}/${before.beatUnit}", "${after.beats}/${after.beatUnit}")
        text("速度", before.bpm.toString(), after.bpm.toString())
        val a = before.parts()
        val b = after.parts()
        if (a.size != b.size) items += "声部数量：${a.size} → ${b.size}"
        // Walks up to the longer part list; a part present on only one side is reported as added
        // or removed.
        for (i in 0 until maxOf(a.size, b.size)) {
            val left = a.getOrNull(i)
            val right = b.getOrNull(i)
            if (left == null || right == null) {
                // Inside this range both sides cannot be null at once, so when left is null, right
                // is set.
                items += "声部 ${i + 1}：${if (left == null) "新增 ${right!!.name}" else "移除 ${left.name}"}"
                continue
            }
            val props = listOf(left.name, left.instrument, left.notation, left.clef, left.tuning, left.capo)
            val next = listOf(right.name, right.instrument, right.notation, right.clef, right.tuning, right.capo)
            if (props != next) items += "声部 ${i + 1}：名称 / 音色 / 谱表 / 调弦参数发生变化"
            // A bar that exists on only one side counts as changed, because a null fingerprint
            // never equals a string.
            val changedBars = (0 until maxOf(left.bars.size, right.bars.size)).filter { bar ->
                val barA = left.bars.getOrNull(bar)
                val barB =
                    right.bars.getOrNull(bar)
                barA?.let(::barFingerprint) != barB?.let(::barFingerprint)
            }
            if (changedBars.isNotEmpty()) {
                // Bar numbers are 1-based, and at most 100 are listed; with 150 changed bars, the
                // first 100 are followed by the total of 150.
                items += "声部 ${i + 1}：${left.bars.size} → ${right.bars.size} 小节；变更小节 ${changedBars.take(100).joinToString { (it + 1).toString() }}${if (changedBars.size > 100) " 等 ${changedBars.size} 处" else ""}"
            }
            if (left.lyricsDraft != right.lyricsDraft ||
                left.lyricDrafts != right.lyricDrafts ||
                left.pendingLyrics != right.pendingLyrics
            ) {
                items += "声部 ${i + 1}：歌词草稿 / 待对齐词发生变化"
            }
        }
        if (links(before) != links(after)) items += "连线 / 延音 / 歌词关联发生变化"
        // When no difference was found, the joined text is blank and the fallback message is
        // returned instead.
        return items.joinToString("\n").ifBlank { "未发现可编辑谱面数据差异（不比较生成时间、编号、缓存路径与像素布局）" }
    }

    // Note ids are cleared so that only the bar's musical content is compared.
    private fun barFingerprint(bar: ScoreBar): String =
        Gson().toJson(bar.copy(notes = bar.notes.map { it.deepCopy().apply { id = "" } }.toMutableList()))

    /**
     * Replaces note ids with "part:bar:note" positions and sorts the result, so neither the ids
     * nor the order of links affects the comparison; an id with no matching note renders as null.
     */
    private fun links(project: ScoreProject): List<String> {
        val positions = project.parts().flatMapIndexed { partIndex, part ->
            part.bars.flatMapIndexed { barIndex, bar -> bar.notes.mapIndexed { noteIndex, note -> note.id to "$partIndex:$barIndex:$noteIndex" } }
        }.toMap()
        return project.links.map { link -> "${link.kind}:${positions[link.start]}:${positions[link.end]}" }.sorted()
    }
}
