/*
 * Checks and edits span annotations on a ScoreProject in place: link and tuplet layouts, volta
 * endings, and staff groups that brace several parts. validate only checks value ranges.
 * replaceLink checks where a dragged link's endpoints may go, then either swaps in the new link or
 * moves a lyric line through ScoreLyrics. The group functions use stored staffGroups when present
 * and otherwise derive one piano group from part-name prefixes. setGroupMembers runs ensurePartIds
 * first, so its partId!! reads never see a null id.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

object ScoreSpanEditing {

    /**
     * NaN fails isFinite, so it is rejected even though it would slip past a range check alone.
     */
    private fun validateLayout(layout: ScoreSpanLayout) {
        require(layout.side in -1..1 && layout.offsetY.isFinite() && layout.offsetY in -60f..60f &&
            layout.arch.isFinite() && layout.arch in 0f..80f) {
            "连线或括号位置超出范围"
        }
    }

    fun validate(p: ScoreProject) {
        p.links.forEach { it.layout?.let(::validateLayout) }
        p.tupletLayouts?.values?.forEach(::validateLayout)
        p.parts().flatMap(ScorePart::bars).forEach { b ->
            require(b.endingOffset.isFinite() && b.endingOffset in -12f..60f) { "房子括号位置超出范围" }
        }
        // A group needs 2 to 8 distinct part ids, one of the three styles, and offsetX within
        // -24..8.
        p.staffGroups?.forEach { g ->
            require(g.partIds.size in 2..8 && g.partIds.distinct().size == g.partIds.size &&
                g.style in listOf("brace", "bracket", "none") && g.offsetX.isFinite() && g.offsetX in -24f..8f) { "声部组括号设置无效" }
        }
    }

    /**
     * Only blank ids are replaced, so ids that existing staff groups already point to stay valid.
     */
    fun ensurePartIds(p: ScoreProject) {
        if (p.partId.isNullOrBlank()) p.partId = UUID.randomUUID().toString()
        p.otherParts.forEach { if (it.partId.isNullOrBlank()) it.partId = UUID.randomUUID().toString() }
    }

    fun replaceLink(p: ScoreProject, index: Int, updated: ScoreLink) {
        val old = p.links.getOrNull(index) ?: error("该连线已删除")
        require(old.kind == updated.kind && old.verse == updated.verse) { "不能通过拖动更改连线类型" }
        // The part is found from the new start note, and the old start must lie in that same part,
        // so a drag can never move an endpoint into another part.
        val part = p.parts().firstOrNull { part -> part.bars.any { b -> b.notes.any { it.id == updated.start } } }
            ?: error("找不到起点音符")
        require(part.bars.any { b -> b.notes.any { it.id == old.start } }) { "端点不能移到其他声部" }
        // Flattening the bars makes a and z positions across bar lines; a start on the last note
        // of bar 1 and an end on the first note of bar 2 give z == a + 1.
        val seq = part.bars.flatMap { it.notes }
        val a = seq.indexOfFirst { it.id == updated.start }
        val z = seq.indexOfFirst { it.id == updated.end }
        require(a >= 0 && z > a) { "终点必须位于同声部起点之后" }
        require(seq[a].degree > 0 && seq[z].degree > 0) { "连线端点不能是休止符" }
        // A tie needs adjacent notes with equal MIDI pitch under the key and equal extra pitches,
        // compared after sorting so their order does not matter.
        if (updated.kind == "tie") {
            require(z == a + 1 && seq[a].degree > 0 && seq[z].degree > 0 &&
                seq[a].midi(p.key) == seq[z].midi(p.key) &&
                seq[a].extraPitches.sorted() == seq[z].extraPitches.sorted()) { "延音线只能连接相邻同音；请改用连奏线" }
        }
        // The entry being replaced is skipped, so saving a link unchanged does not count as a
        // duplicate.
        p.links.forEachIndexed { i, lk ->
            require(i == index || lk.start != updated.start || lk.end != updated.end ||
                lk.kind != updated.kind || lk.verse != updated.verse) { "该连线已存在" }
        }
        // Only a lyric link whose endpoints changed takes this path; a layout-only change falls
        // through to the plain replacement at the end.
        if (old.kind == "lyric" && (old.start != updated.start || old.end != updated.end)) {
            // Lyric lines of a secondary part are moved on a single-part copy and written back afterwards.
            val sourcePart = p.otherParts.firstOrNull { it.bars === part.bars }
            val scratch = sourcePart?.let {
                p.copy(
                    lyricsDraft = it.lyricsDraft,
                    bars = it.bars,
                    otherParts = mutableListOf(),
                    lyricDrafts = it.lyricDrafts,
                    pendingLyrics = it.pendingLyrics,
                    lyricLines = it.lyricLines
                )
            } ?: p
            ScoreLyrics.moveLine(scratch, old, updated)
            // The copy was given the part's own lyric fields, and the moved results are written
            // back onto that part.
            sourcePart?.let {
                it.lyricLines = scratch.lyricLines
                it.lyricsDraft = scratch.lyricsDraft
                it.lyricDrafts = scratch.lyricDrafts
            }
            // After the move, index may no longer point to this link, so the layout goes to the
            // last lyric link with these endpoints; a null verse is treated as verse 1.
            p.links.lastOrNull { it.start == updated.start && it.end == updated.end && it.kind == "lyric" && (it.verse ?: 1) == (updated.verse ?: 1) }?.layout =
                updated.layout?.copy()
            return
        }
        p.links[index] = updated.copy(layout = updated.layout?.copy())
    }

    fun removeLink(p: ScoreProject, index: Int) {
        p.links.getOrNull(index)?.let { ScoreEditing.removeLink(p, it) }
    }

    fun tupletY(p: ScoreProject, group: String, defaultY: Float, baseline: Float): Float {
        val l = p.tupletLayouts?.get(group) ?: return defaultY
        // With side below zero, the label is placed from the baseline instead: baseline 100 and
        // offsetY -5 give 123.
        val base = if (l.side < 0) baseline + 28f else defaultY
        return base + l.offsetY
    }

    fun setEnding(p: ScoreProject, from: Int, to: Int, passes: List<Int>, offset: Float = 0f) {
        require(from in p.bars.indices && from <= to && to <= p.bars.lastIndex && passes.isNotEmpty() &&
            passes.all { it in 1..8 }) { "请选择有效的起止小节和演奏遍次" }
        for (bar in from..to) {
            // Passes are stored deduplicated and sorted, so [2, 1, 2] becomes [1, 2] and
            // endingRange's equality test matches.
            p.bars[bar].endingPasses = passes.distinct().sorted()
            p.bars[bar].endingOffset = offset
        }
    }

    /**
     * Widens in both directions while neighbouring bars have an equal passes list; a bar with no
     * passes returns only itself.
     */
    fun endingRange(p: ScoreProject, bar: Int): IntRange {
        val value = p.bars[bar].endingPasses
        if (value.isEmpty()) return bar..bar
        var start = bar
        var end = bar
        while (start > 0 && p.bars[start - 1].endingPasses == value) start--
        while (end < p.bars.lastIndex && p.bars[end + 1].endingPasses == value) end++
        return start..end
    }

    fun groups(p: ScoreProject): List<ScoreStaffGroup> {
        return p.staffGroups ?: run {
            val right = p.parts().firstOrNull { it.name.startsWith("钢琴 · 右手") }
            val left = p.parts().firstOrNull { it.name.startsWith("钢琴 · 左手") }
            // A part without an id is stored as a placeholder id, which groupParts matches by the
            // part's name prefix.
            if (right != null && left != null) listOf(ScoreStaffGroup(listOf(right.partId ?: "legacy-right", left.partId ?: "legacy-left"))) else emptyList()
        }
    }

    fun setGroupMembers(p: ScoreProject, index: Int?, members: List<Int>) {
        require(members.size in 2..8 && members.distinct().size == members.size && members.all { it in p.parts().indices }) { "请选择至少两个不同的声部" }
        index?.let { require(it in groups(p).indices) { "该声部组已删除" } }
        ensurePartIds(p)
        // On the first edit, the derived groups become stored groups, and placeholder ids are
        // replaced by real part ids.
        if (p.staffGroups == null) p.staffGroups = groups(p).map { g -> g.copy(partIds = groupParts(p, g).map { p.parts()[it].partId!! }) }.toMutableList()
        val ids = members.map { p.parts()[it].partId!! }
        val storedGroups = p.staffGroups!!
        if (index == null) storedGroups.add(ScoreStaffGroup(ids)) else storedGroups[index].partIds = ids
    }

    fun pruneGroups(p: ScoreProject) {
        val live = p.parts().mapNotNull { it.partId }.toSet()
        // Drops ids of parts that no longer exist and repeated ids, then drops any group left with
        // fewer than two parts.
        p.staffGroups = p.staffGroups?.map { g -> g.copy(partIds = g.partIds.filter { it in live }.distinct()) }?.filter { it.partIds.size >= 2 }?.toMutableList()
    }

    fun groupParts(p: ScoreProject, group: ScoreStaffGroup): List<Int> {
        return p.parts().mapIndexedNotNull { i, part ->
            if (group.partIds.contains(part.partId) ||
                (group.partIds.contains("legacy-right") && part.name.startsWith("钢琴 · 右手")) ||
                (group.partIds.contains("legacy-left") && part.name.startsWith("钢琴 · 左手"))
            ) i else null
        }
    }
}
