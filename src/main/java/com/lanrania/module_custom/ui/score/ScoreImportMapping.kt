/*
 * Builds one combined project from an imported score according to the user's voice mappings.
 * expand splits multi-part projects into one entry per part, defaults offers one mapping per
 * expanded entry, and apply expands again so mapping sources index the same list. Each selected
 * entry is relabelled, transposed, range-checked, optionally quantized and validated before
 * ScoreLegacy.combine merges the entries.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

object ScoreImportMapping {
    // Splits every multi-part project into one single-part project per part, keeping only links inside that part.
    fun expand(result: ImportedScore): ImportedScore {
        // Returns the input itself when nothing needs splitting.
        if (result.parts.isEmpty() || result.parts.none { it.second.otherParts.isNotEmpty() }) return result
        val splitParts = result.parts.flatMap { (_, project): Pair<String, ScoreProject> ->
            project.parts().map { part ->
                val ids = part.bars.flatMap { bar -> bar.notes.map { it.id } }.toSet()
                part.name to project.copy(
                    bars = part.bars, partName = part.name, partId = part.partId,
                    instrument = part.instrument, notation = part.notation, clef = part.clef,
                    tuning = part.tuning, capo = part.capo, lyricLines = part.lyricLines,
                    lyricsDraft = part.lyricsDraft, lyricDrafts = part.lyricDrafts,
                    pendingLyrics = part.pendingLyrics,
                    links = project.links.filter { it.start in ids && it.end in ids }.toMutableList(),
                    otherParts = mutableListOf(),
                ).snapshot()
            }
        }
        return result.copy(parts = splitParts)
    }

    /**
     * source is the position in the expanded list; a score with one three-part project gives
     * sources 0, 1 and 2.
     */
    fun defaults(result: ImportedScore): List<ScoreVoiceMapping> = expand(result).parts.mapIndexed { source, (name, project) ->
        ScoreVoiceMapping(source, name = name, instrument = project.instrument, notation = project.notation, clef = project.clef)
    }.toMutableList()

    fun apply(result: ImportedScore, mappings: List<ScoreVoiceMapping>, grid: Int = 0): ScoreProject {
        // The recursion ends because every expanded project has an empty otherParts.
        if (result.parts.any { it.second.otherParts.isNotEmpty() }) return apply(expand(result), mappings, grid)
        val selected = mappings.filter { it.enabled }
        require(selected.size in 1..8) { "请选择 1–8 个声部" }
        // Each source may be mapped only once.
        require(selected.map { it.source }.distinct().size == selected.size)
        val parts = selected.map { mapping ->
            require(mapping.source in result.parts.indices)
            require(mapping.transpose in -24..24)
            require(mapping.low in 0..127 && mapping.high in mapping.low..127)
            require(mapping.name.length <= 80)
            val project = result.parts[mapping.source].second.snapshot()
            project.partName = mapping.name
            project.instrument = mapping.instrument
            project.notation = mapping.notation
            project.clef = mapping.clef
            project.otherParts.clear()
            // Reads the source project's notation, because the copy's notation was already
            // replaced above.
            require((result.parts[mapping.source].second.notation == "节奏谱") == (mapping.notation == "节奏谱")) {
                "${mapping.name}：旋律与打击乐不能直接互转，请保留源谱表类别"
            }
            // Transposition runs before the range check, so low and high limit the shifted
            // pitches.
            if (mapping.transpose != 0) ScoreEditing.transpose(project, ScoreEditing.addresses(project), mapping.transpose)
            // Notes with degree 0 or less are skipped; chord extras are checked alongside each
            // main pitch.
            val pitchedNotes = project.allNotes().filter { it.degree > 0 }
            if (pitchedNotes.isNotEmpty()) pitchedNotes.forEach { note ->
                (listOf(note.midi(project.key)) + note.extraPitches).forEach { pitch ->
                    require(pitch in mapping.low..mapping.high) { "${mapping.name} 有音符超出 ${mapping.low}–${mapping.high} 音域，请调整移调或范围" }
                }
            }
            // A negative grid auto-quantizes each bar, a positive grid quantizes to that grid, and
            // zero leaves rhythm untouched.
            if (grid < 0) ScoreAutoQuantize.apply(project) else if (grid > 0) ScoreEditing.quantize(project, grid)
            project.validate()
            mapping.name to project
        }
        return ScoreLegacy.combine(result.copy(parts = parts)).apply {
            id = UUID.randomUUID().toString()
            template = "文件导入"
            sourceName = result.sourcePath.ifBlank { result.name }
            // The extra report line appears only for auto quantization.
            importReport = (result.warnings + if (grid < 0) listOf("节奏已按各小节自动量化，请试听核对；原文件保留") else emptyList())
                .joinToString("\n")
            validate()
        }
    }
}
