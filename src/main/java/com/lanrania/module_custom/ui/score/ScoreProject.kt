/*
 * Holds one whole score: its metadata, default meter and tempo, the main part's bars and lyrics
 * stored inline, extra parts in otherParts, and links between notes. Bar-level meter and tempo
 * override the project defaults, and expectedTicks and tempoAt resolve which value applies.
 * parts() wraps the inline fields as a ScorePart placed ahead of otherParts. validate normalises
 * legacy nulls, then checks ranges and hands detailed checks to the Score* helpers. snapshot
 * returns a deep copy that can be edited without touching this project.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

/*
 * Deep-copy helpers for notes and bar lists, so that edits to a copy do not change the source's
 * collections. With freshId, a note copy gets a new random UUID.
 */
fun ScoreNote.deepCopy(freshId: Boolean = false) = this.copy(id = if (freshId) UUID.randomUUID().toString() else id, verses = verses.toMutableMap(), extraPitches = extraPitches.toMutableList(), drums = drums.toMutableList(), graces = graces.map { it.copy(extraPitches = it.extraPitches?.toList()) }.toMutableList(), rhythm = rhythm?.copy(layers = rhythm!!.layers.toList()))
/**
 * Notes inside the bars keep their ids, because deepCopy is called without freshId.
 */
fun List<ScoreBar>.deepCopy(): MutableList<ScoreBar> = map { b -> b.copy(notes = b.notes.map { it.deepCopy() }.toMutableList(), endingPasses = b.endingPasses.toList(), tempoChanges = b.tempoChanges.toList()) }.toMutableList()

data class ScoreProject(
    var id: String = UUID.randomUUID().toString(),
    var title: String = "未命名作品",
    var subtitle: String = "",
    var lyricist: String = "",
    var composer: String = "",
    var arranger: String = "",
    var memo: String = "",
    var tags: MutableList<String> = mutableListOf(),
    var key: String = "C",
    var beats: Int = 4,
    var beatUnit: Int = 4,
    var bpm: Int = 80,
    var pickup: Boolean = false,
    var template: String = "空白简谱",
    var folder: String = "",
    var lyricsDraft: String = "",
    var bars: MutableList<ScoreBar> = mutableListOf(ScoreBar()),
    var updatedAt: Long = System.currentTimeMillis(),
    var trashed: Boolean = false,
    var trashedAt: Long = 0L,
    var schema: Int = 2,
    var partName: String = "主旋律",
    var instrument: String = "钢琴",
    var otherParts: MutableList<ScorePart> = mutableListOf(),
    var links: MutableList<ScoreLink> = mutableListOf(),
    var measuresPerLine: Int = 2,
    var lyricDrafts: MutableMap<Int, String> = mutableMapOf(),
    var importReport: String = "",
    var sourceName: String = "",
    var notation: String = "简谱",
    var pendingLyrics: MutableList<PendingLyric> = mutableListOf(),
    var showAllParts: Boolean = false,
    var clef: String = "treble",
    var referenceImage: String = "",
    var tuning: String = "",
    var capo: Int = 0,
    var lyricLines: MutableList<ScoreLyricLine>? = null,
    var ignoredIssues: MutableSet<String>? = null,
    var partId: String? = null,
    var tupletLayouts: MutableMap<String, ScoreSpanLayout>? = null,
    var staffGroups: MutableList<ScoreStaffGroup>? = null
) {
    // 旧数据反序列化后这些字段可能为空
    private fun normalizeLegacyFields() {
        if (subtitle == null) subtitle = ""
        if (arranger == null) arranger = ""
        if (tags == null) tags = mutableListOf()
    }

    // A whole note is 1920 ticks and integer division is used, so 3/4 gives 3*1920/4 = 1440 and
    // 6/8 gives 1440 too.
    fun expectedTicks() = beats * 1920 / beatUnit

    // A positive spanTicks on the bar wins outright. Otherwise the bar's own positive beats or
    // beatUnit are used, falling back to the project's. An index out of range falls back to the
    // project meter.
    fun expectedTicks(index: Int): Int {
        val bar = bars.getOrNull(index)
        bar?.spanTicks?.takeIf { it > 0 }?.let { return it }
        val measureBeats = bar?.beats?.takeIf { it > 0 } ?: beats
        val measureUnit = bar?.beatUnit?.takeIf { it > 0 } ?: beatUnit
        return measureBeats * 1920 / measureUnit
    }

    // The result is the tempo at the start of the bar. Example: bpm 80, and bar 0 changes to 100
    // at offset 960 while bar 1 has bpm 0; tempoAt(0) is 80 and tempoAt(1) is 100. A bar's own bpm
    // is applied before its carried change, so the next bar's positive bpm overrides it.
    fun tempoAt(index: Int): Int {
        var tempo = bpm
        bars.take(index + 1).forEachIndexed { barIndex, bar ->
            if (bar.bpm > 0) tempo = bar.bpm
            // 之前小节内最后一段变速会延续到后面的小节
            if (barIndex < index) bar.tempoChanges.maxByOrNull { it.offset }?.let { tempo = it.bpm }
        }
        return tempo
    }

    // The main part passes the project's own list and map references, so edits through it change
    // this project. It is always index 0.
    fun parts(): List<ScorePart> = listOf(
        ScorePart(
            partName,
            instrument,
            bars,
            notation,
            lyricsDraft,
            lyricDrafts,
            pendingLyrics,
            clef,
            tuning,
            capo,
            lyricLines,
            partId
        )
    ) + otherParts

    // Only the main part's bars are read.
    fun allNotes(): List<ScoreNote> =
        bars.flatMap { it.notes }

    fun detailedIssues(): List<ScoreIssue> = ScoreIssues.collect(this)

    fun allPartIssues(): List<Pair<Int, String>> =
        detailedIssues().map { it.part to it.message }

    fun issues(): List<String> =
        ScoreIssues.collect(this, false).map { it.message }

    fun validate() {
        // This must run before the tag checks so that a legacy null list is not dereferenced.
        normalizeLegacyFields()
        ScoreSpanEditing.validate(this)
        // A UUID string of 36 characters fits this pattern.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}"))) { "作品编号无效" }
        require(title.length <= 80 && subtitle.length <= 80 &&
            lyricist.length <= 40 && composer.length <= 40 &&
            arranger.length <= 40) { "曲谱署名或标题超出范围" }
        require(tags.size <= 12 && tags.all { it.isNotBlank() && it.length <= 24 } &&
            tags.distinct().size == tags.size) { "作品标签超出范围或重复" }
        require(key in ScoreEngraving.fifths && bpm in 20..300 && beats in 1..12 &&
            beatUnit in listOf(2, 4, 8, 16)) { "曲谱参数超出范围" }
        // This limit counts only main-part notes. The 20,000 limit below counts notes across all
        // parts.
        require(bars.size in 1..1000 && bars.sumOf { it.notes.size } <= 10_000) { "曲谱规模超出范围" }
        require(otherParts.size <= 7 && measuresPerLine in 1..4) { "声部或排版参数超出范围" }
        val parts = parts()
        val ids = mutableSetOf<String>()
        // These are the note ids at either end of a tie. They are built once and shared by every
        // bar check.
        val tiedNoteIds = links.asSequence()
            .filter { it.kind == "tie" }
            .flatMap { sequenceOf(it.start, it.end) }
            .toSet()
        var totalNotes = 0
        parts.forEach { part ->
            require(part.clef in listOf("treble", "bass") && part.capo in 0..12) { "谱号或变调夹无效" }
            if (part.notation in listOf("吉他六线谱", "尤克里里四线谱", "贝司四线谱")) {
                // The returned tuning is unused, so this call serves only as a check.
                ScoreNotation.tuning(part.notation, part.tuning)
            }
            require(part.bars.size in 1..1000) { "曲谱规模超出范围" }
            ScoreTuplets.validate(part)
            ScoreAdvancedRhythm.validate(part)
            part.bars.forEach { bar ->
                totalNotes += bar.notes.size
                require(totalNotes <= 20_000) { "曲谱规模超出范围" }
                bar.notes.forEach { note ->
                    require(ids.add(note.id)) { "音符编号重复" }
                }
                // Every part is checked against the project-level key.
                ScoreValidation.bar(bar, key, part.notation, links, tiedNoteIds)
            }
        }
    }

    fun snapshot(): ScoreProject {
        normalizeLegacyFields()
        // copy() on a data class is shallow, so each mutable collection is rebuilt here. id is
        // kept, and the snapshot shares it.
        return copy(
            tags = tags.toMutableList(),
            bars = bars.deepCopy(),
            otherParts = otherParts.map {
                // The bars and lyric collections of each extra part are copied as well, so editing
                // the snapshot leaves this part unchanged.
                it.copy(
                    bars = it.bars.deepCopy(),
                    lyricDrafts = it.lyricDrafts.toMutableMap(),
                    pendingLyrics = it.pendingLyrics.map { lyric -> lyric.copy() }.toMutableList(),
                    lyricLines = it.lyricLines?.map(ScoreLyricLine::snapshot)?.toMutableList()
                )
            }.toMutableList(),
            links = links.map { it.copy(layout = it.layout?.copy()) }.toMutableList(),
            lyricDrafts = lyricDrafts.toMutableMap(),
            pendingLyrics = pendingLyrics.map { it.copy() }.toMutableList(),
            lyricLines = lyricLines?.map(ScoreLyricLine::snapshot)?.toMutableList(),
            ignoredIssues = ignoredIssues?.toMutableSet(),
            tupletLayouts = tupletLayouts?.mapValues { it.value.copy() }?.toMutableMap(),
            staffGroups = staffGroups?.map { it.copy(partIds = it.partIds.toList()) }?.toMutableList()
        )
    }
}
