/*
 * Saves a part's custom span placements (link layouts, tuplet bracket layouts, bar ending offsets,
 * staff groups) as JSON and puts them back later. Notes are stored by their position in the
 * flattened note list, not by id. encode writes that list's tick durations next to the placements,
 * and restore refuses the data unless the current durations match exactly. restore rebuilds
 * everything on a snapshot and runs ScoreSpanEditing.validate on it. Only if that passes are the
 * fields copied onto the project; any failure just adds a warning.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.Gson

/** 以 JSON 保存声部的跨度摆放（连线、连音括号、小节结尾偏移、谱表分组）。 */
object ScoreSpanXml {
    fun encode(p: ScoreProject, part: ScorePart): String {
        // Maps each note id to its flat index across all bars, e.g. bars holding 3 and 2 notes
        // give the second bar's first note index 3.
        val indexes = part.bars.flatMap { it.notes }.withIndex().associate { (i, n) -> n.id to i }
        val links = p.links.mapNotNull { link ->
            val start = indexes[link.start]
            val end = indexes[link.end]
            // Links with an end outside this part, or without a custom layout, are skipped; a null
            // verse is written as 1.
            if (start == null || end == null || link.layout == null) null
            else LinkLayout(start, end, link.kind, link.verse ?: 1, link.layout)
        }
        // 同一分组的摆放只写一次，记在第一次出现的音符和层级上。
        val assignedGroups = mutableSetOf<String>()
        // Here `noteIndex` is the flat note index and `depth` is the position of the group among
        // that note's layers.
        val tuplets = part.bars.flatMap { it.notes }.flatMapIndexed { noteIndex, note ->
            // 优先使用节奏层的分组；没有层时退回 tuplet 的分组。
            val groups = note.rhythm?.layers?.map { it.group } ?: listOfNotNull(note.tuplet?.group)
            groups.mapIndexedNotNull { depth, group ->
                p.tupletLayouts?.get(group)?.takeIf { assignedGroups.add(group) }
                    ?.let { TupletLayout(noteIndex, depth, it) }
            }
        }
        // 没有自定义摆放时不写扩展字段。
        if (part.partId == null && links.isEmpty() && tuplets.isEmpty() &&
            part.bars.all { it.endingOffset == 0f } && p.staffGroups == null
        ) return ""
        return Gson().toJson(
            Payload(
                partId = part.partId,
                durations = part.bars.flatMap { it.notes }.map { it.ticks },
                links = links,
                tuplets = tuplets,
                endings = part.bars.map { it.endingOffset },
                groups = p.staffGroups,
            ),
        )
    }

    /**
     * A blank value means encode found nothing custom, so there is nothing to restore.
     */
    fun restore(p: ScoreProject, value: String, warnings: MutableList<String>) {
        if (value.isBlank()) return
        // Any exception inside this block, including failed require and error calls, ends up as a
        // failure result.
        val outcome = runCatching {
            require(value.length <= 1_000_000)
            val data = Gson().fromJson(value, Payload::class.java)
            require(data.version == 1)
            val notes = p.allNotes()
            // Indexes are only meaningful if the tick sequence is identical to the one saved.
            require(data.durations == notes.map { it.ticks }) { "音符顺序已改变" }
            // 在副本上恢复并校验，失败时原项目保持不变。
            val restored = p.snapshot()
            restored.partId = data.partId
            (data.links ?: emptyList()).forEach { item ->
                val start = notes.getOrNull(item.start)?.id ?: error("连线起点无效")
                val end = notes.getOrNull(item.end)?.id ?: error("连线终点无效")
                // Only updates an existing link with matching ends, kind and verse; saved entries
                // with no match are ignored.
                restored.links.firstOrNull {
                    it.start == start && it.end == end && it.kind == item.kind && (it.verse ?: 1) == item.verse
                }?.layout = item.layout?.copy()
            }
            val tupletLayouts = mutableMapOf<String, ScoreSpanLayout>()
            (data.tuplets ?: emptyList()).forEach { item ->
                val note = notes.getOrNull(item.note) ?: error("连音目标无效")
                // Derives groups the same way encode does, so a saved depth points to the same
                // group; an out-of-range depth is skipped.
                val group = (note.rhythm?.layers?.map { it.group } ?: listOfNotNull(note.tuplet?.group))
                    .getOrNull(item.depth)
                if (group != null && item.layout != null) tupletLayouts[group] = item.layout.copy()
            }
            restored.tupletLayouts = tupletLayouts.takeIf { it.isNotEmpty() }
            (data.endings ?: emptyList()).forEachIndexed { index, value ->
                restored.bars.getOrNull(index)?.endingOffset = value
            }
            // Each group's partIds list is copied, so the project does not share lists with the
            // parsed data.
            restored.staffGroups = data.groups?.map { it.copy(partIds = it.partIds.toList()) }?.toMutableList()
            ScoreSpanEditing.validate(restored)
            // Commits to the real project only after validation has passed.
            p.partId = restored.partId
            p.links = restored.links
            p.tupletLayouts = restored.tupletLayouts
            p.staffGroups = restored.staffGroups
            // zip stops at the shorter bar list.
            p.bars.zip(restored.bars).forEach { (bar, restoredBar) ->
                bar.endingOffset = restoredBar.endingOffset
            }
        }
        if (outcome.isFailure) warnings.add("${p.partName}：自定义连线/括号位置无法恢复，已使用自动排版")
    }

    /**
     * Fields are nullable so that keys missing from the JSON are treated as empty lists.
     */
    private data class Payload(
        val version: Int = 1,
        val partId: String? = null,
        val durations: List<Int>? = null,
        val links: List<LinkLayout>? = null,
        val tuplets: List<TupletLayout>? = null,
        val endings: List<Float>? = null,
        val groups: List<ScoreStaffGroup>? = null,
    )

    private data class LinkLayout(
        val start: Int = 0,
        val end: Int = 0,
        val kind: String = "slur",
        val verse: Int = 1,
        val layout: ScoreSpanLayout? = null,
    )

    private data class TupletLayout(
        val note: Int = 0,
        val depth: Int = 0,
        val layout: ScoreSpanLayout? = null,
    )
}
