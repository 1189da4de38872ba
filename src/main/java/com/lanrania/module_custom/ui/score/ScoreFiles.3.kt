/*
 * Builds and updates ScoreProject objects from MusicXML measures, keeping one project per key in a
 * map the caller owns. projectFor creates a project the first time it sees a key. It fills the
 * project's metadata from the document's titles, its creator entries and its score-maker
 * miscellaneous fields. On every call it then writes the measure's timing, repeat, ending, barline
 * and clef data into the bar at barIndex. Callers reuse the same map across measures so that each
 * project accumulates its bars.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.Gson
import org.w3c.dom.Element

object ScoreFiles {

    // Reads the "score-maker-<suffix>-<part id>" miscellaneous field, or "" when it is absent.
    private fun metadataValue(document: Element, part: Element, suffix: String): String =
        document.elements("miscellaneous-field")
            .firstOrNull { it.getAttribute("name") == "score-maker-$suffix-${part.getAttribute("id")}" }
            ?.textContent.orEmpty()

    // Converts a note's duration from MusicXML divisions to ticks at 480 per quarter note.
    private fun ticksOf(divisions: Int, note: Element): Int =
        note.value("duration").toLongOrNull()?.let { (it * 480L / divisions).toInt() } ?: 0

    /**
     * Returns the project for key, creating it only on first use, then overwrites bar barIndex
     * from measure, so the last measure written to a given key and index wins.
     */
    private fun projectFor(
        projects: MutableMap<String, ScoreProject>,
        document: Element,
        partId: String,
        beats: Int,
        beatUnit: Int,
        bpm: Int,
        partName: String,
        barIndex: Int,
        attributes: Element?,
        fileName: String,
        part: Element,
        staves: List<Element>,
        stringsLabel: String,
        tuning: List<Int>,
        measure: Element,
        changes: List<ScoreTempoChange>,
        endings: List<Int>,
        key: String
    ): ScoreProject {
        val project = projects.getOrPut(key) {
            // The check runs only when the key is new, so existing keys never fail; a ninth
            // distinct key makes require throw IllegalArgumentException.
            require(projects.size < 8) { "单个声部超过 8 条旋律线" }
            // Falls back to the file name without its extension, so "song.musicxml" becomes
            // "song"; both titles are cut to 80 characters.
            val workTitle = document.value("work-title").ifBlank { fileName.substringBeforeLast('.') }.take(80)
            val movement = document.value("movement-title").take(80)
            val composer = document.elements("creator").firstOrNull { it.getAttribute("type") == "composer" }?.textContent.orEmpty()
            val lyric = document.elements("creator").firstOrNull { it.getAttribute("type") == "lyricist" }?.textContent.orEmpty()
            val arranger = document.elements("creator").firstOrNull { it.getAttribute("type") == "arranger" }?.textContent.orEmpty()
            val encodedTags = document.elements("miscellaneous-field").firstOrNull { it.getAttribute("name") == "score-maker-tags" }?.textContent.orEmpty()
            // Tags are stored as a JSON array; older files use a '|'-separated list.
            val tags = runCatching { (Gson().fromJson(encodedTags, Array<String>::class.java) ?: emptyArray()).toList() }
                .getOrElse { encodedTags.split('|') }
            // Tags are trimmed, blanks are dropped and duplicates removed, then at most 12 tags of
            // at most 24 characters each are kept.
            val projectTags = tags
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(12).map { it.take(24) }.toMutableList()
            // Only the key "1@1" keeps the bare part name; any other key is appended, for example
            // "Piano · 2@1".
            val projectPartName = partName + if (key == "1@1") "" else " · $key"
            ScoreProject(
                name = workTitle,
                title = movement,
                lyricist = lyric,
                composer = composer,
                arranger = arranger,
                tags = projectTags,
                partName = partId,
                beats = beats,
                beatUnit = beatUnit,
                bpm = bpm,
                bars = MutableList(barIndex + 1) { ScoreBar() },
                playableName = projectPartName,
                instrument = metadataValue(document, part, "instrument").ifBlank { if (staves.firstOrNull()?.value("sign") == "percussion") "鼓组" else "钢琴" },
                notation = metadataValue(document, part, "notation").ifBlank { when (staves.firstOrNull()?.value("sign")) { "percussion" -> "节奏谱"; "TAB" -> stringsLabel; else -> "五线谱" } },
                clef = metadataValue(document, part, "clef").ifBlank { if (part.elements("clef").firstOrNull()?.value("sign") == "F") "bass" else "treble" },
                tuning = metadataValue(document, part, "tuning").ifBlank { tuning.joinToString(",") },
                capo = metadataValue(document, part, "capo").toIntOrNull() ?: attributes?.value("capo")?.toIntOrNull() ?: 0
            )
        }
        // A new project already has barIndex + 1 bars, but a reused one may be shorter, so it is
        // padded with empty bars until this index exists.
        while (project.bars.size <= barIndex) project.bars.add(ScoreBar())
        val targetBar = project.bars[barIndex]
        targetBar.beats = beats
        targetBar.beatUnit = beatUnit
        targetBar.bpm = bpm
        targetBar.tempoChanges = changes
        targetBar.breakBefore = measure.elements("print").any { it.getAttribute("new-system") == "yes" }
        targetBar.repeatStart = measure.elements("repeat").any { it.getAttribute("direction") == "forward" }
        targetBar.repeatEnd = measure.elements("repeat").any { it.getAttribute("direction") == "backward" }
        // Defaults to 2 when there is no backward repeat or its times attribute is not a number.
        targetBar.repeatTimes = measure.elements("repeat").firstOrNull { it.getAttribute("direction") == "backward" }?.getAttribute("times")?.toIntOrNull() ?: 2
        targetBar.endingPasses = endings
        // Only the first barline not at the left edge counts: light-light gives 1, light-heavy
        // gives 2, anything else gives 0.
        targetBar.endLine = when (measure.elements("barline").firstOrNull { it.getAttribute("location") != "left" }?.value("bar-style")) { "light-light" -> 1; "light-heavy" -> 2; else -> 0 }
        // A key without '@' yields "1"; clefs with a blank number also count as "1", and only F or
        // G signs change the bar's clef.
        val targetNumber = key.substringAfter("@", "1")
        measure.elements("clef").firstOrNull { it.getAttribute("number").ifBlank { "1" } == targetNumber }?.value("sign")?.let { sign ->
            if (sign == "F" || sign == "G") targetBar.clef = if (sign == "F") "bass" else "treble"
        }
        // The pickup flag comes only from the first measure's implicit attribute.
        if (barIndex == 0) project.pickup = measure.getAttribute("implicit") == "yes"
        return project
    }

}
