/*
 * Converts a partwise MusicXML document into an ImportedScore of up to eight ScoreProject parts,
 * plus a deduplicated list of warnings. It walks each part measure by measure and each measure's
 * children in document order. A tick cursor moves with notes, forward and backup elements, and
 * each note is routed to a project keyed by its voice and staff. Time signature, key, tempo and
 * open-ending state carry from one measure to the next. Ties, slurs and lyric extenders are paired
 * through a per-part map that can span measures, and later passes then post-process every project
 * that has notes.
 */
package com.lanrania.module_custom.ui.score

import java.io.IOException
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.roundToInt
import org.w3c.dom.Element
import org.xml.sax.SAXException

// This file shows part 2 of 9 of the ScoreFiles object, which reads MusicXML text into an
// imported score. This part holds the readXml routine that walks the parts, measures and notes.
// Members used here and declared elsewhere in the object:
//   private fun Element.value(name: String): String
//   private fun Element.elements(name: String): List<Element>
//   private fun parse(bytes: ByteArray): Element
//   private fun metadataOf(root: Element, part: Element, key: String): String
//   private fun ticksOf(divisions: Int, element: Element): Int
//   private fun projectFor(projects: MutableMap<String, ScoreProject>, root: Element, key: String, beats: Int,
//       beatType: Int, bpm: Int, partName: String, measure: Int, staffDetails: Element?, name: String,
//       part: Element, clefs: List<Element>, notation: String, strings: List<Int>, bar: Element,
//       tempoChanges: List<ScoreTempoChange>, endings: List<Int>, line: String): ScoreProject
object ScoreFiles {

    /**
     * Fails through require or error on malformed input such as a non-partwise root, a bad
     * duration or overlapping notes in one voice. Recoverable oddities only add to warnings.
     */
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    private fun readXml(bytes: ByteArray, name: String): ImportedScore {
        val root = parse(bytes)
        // Timewise MusicXML is rejected outright, because the loops below expect measures nested
        // inside parts.
        require(root.tagName == "score-partwise") { "仅支持分声部 MusicXML" }
        val warnings = mutableListOf<String>()
        val parts = mutableListOf<Pair<String, ScoreProject>>()
        for ((index, scorePart) in root.elements("part").withIndex()) {
            val partId = scorePart.getAttribute("id")
            // Looks up the part-list entry with the same id to get the part's display name and its
            // MIDI instrument declarations.
            val source = root.elements("score-part").firstOrNull { it.getAttribute("id") == partId }
            var partName = source?.value("part-name").orEmpty()
            if (partName.isBlank()) partName = "声部 ${index + 1}"
            // Maps instrument id to a 0-based drum note, since midi-unpitched is 1-based. A
            // missing value defaults to 37 - 1 = 36, the same fallback used for unmapped drums
            // below.
            val instr = source?.elements("midi-instrument").orEmpty().associate { decl ->
                decl.getAttribute("id") to ((decl.value("midi-unpitched").toIntOrNull() ?: 37) - 1)
            }
            val clefs = scorePart.elements("clef")
            val details = scorePart.elements("staff-details").firstOrNull()
            // Orders tuning entries from the highest line number down, and entries with no numeric
            // line sort last. Each becomes a MIDI number: E with octave 2 gives 4 + 0 + (2 + 1) *
            // 12 = 40.
            val strings = (details?.elements("staff-tuning").orEmpty())
                .sortedByDescending { it.getAttribute("line").toIntOrNull() }
                .map { tuning ->
                    val pitchClass = mapOf("C" to 0, "D" to 2, "E" to 4, "F" to 5, "G" to 7, "A" to 9, "B" to 11)[tuning.value("tuning-step")]
                        ?: error("未知弦谱调弦音名")
                    pitchClass + (tuning.value("tuning-alter").toIntOrNull() ?: 0) +
                            (((tuning.value("tuning-octave").toIntOrNull() ?: 3) + 1) * 12)
                }
            // Chooses the tab flavour from the line count and the tuning. Four strings averaging
            // above 50, such as 67, 60, 64 and 69, pick the first label. Four lower strings pick
            // the second, and anything else picks the third.
            val stringCount = details?.value("staff-lines")
            val tabNotation = when {
                stringCount == "4" && strings.isNotEmpty() && strings.average() > 50 -> "尤克里里四线谱"
                stringCount == "4" -> "贝司四线谱"
                else -> "吉他六线谱"
            }
            // Any clef other than G, F, TAB or percussion, such as a C clef, only raises a
            // warning.
            val exceptional = clefs.any { it.value("sign") !in listOf("G", "F", "TAB", "percussion") }
            if (exceptional) warnings += "$partName：特殊谱号转为高音谱号，实际音高保留"
            // Projects of this part, keyed by "voice@staff"
            val projectsById = linkedMapOf<String, ScoreProject>()
            // Holds open link starts, such as a tie start, by a key like "tie:voice@staff:pitch"
            // mapped to the id of the starting note. It lives across all measures of the part, so
            // links may cross barlines.
            val pendingLinks = mutableMapOf<String, String>()
            val xmlById = mutableMapOf<String, Element>()
            // These values are read only when a measure carries them and otherwise persist.
            // Defaults are 1 division, 4/4, C and 80 bpm.
            var scoreDivisions = 1
            var beatCount = 4
            var beatValue = 4
            var key = "C"
            var barBpm = 80
            var handled = 0
            // Ending numbers for the current volta, which stay set from a start ending until a
            // stop or discontinue ending.
            var virtualOpen = emptyList<Int>()
            for (bar in scorePart.elements("measure")) {
                // The bar number used in warnings is sequential and ignores the measure's own
                // number attribute.
                val barNumber = handled + 1
                bar.value("divisions").toIntOrNull()?.let {
                    // A zero divisions value would divide by zero in the tick conversions, so it
                    // is rejected.
                    require(it > 0)
                    scoreDivisions = it
                }
                bar.value("beats").toIntOrNull()?.let { beatCount = it }
                bar.value("beat-type").toIntOrNull()?.let { beatValue = it }
                bar.value("fifths").toIntOrNull()?.let { value ->
                    val expected = mapOf(-7 to "Cb", -6 to "Gb", -5 to "Db", -4 to "Ab", -3 to "Eb", -2 to "Bb", -1 to "F", 0 to "C", 1 to "G", 2 to "D", 3 to "A", 4 to "E", 5 to "B", 6 to "F#", 7 to "C#")[value]
                    // Only a major key in the first measure sets the key. A minor mode, an unknown
                    // fifths value or a later key change that differs from the current one just
                    // adds a warning.
                    if (handled == 0 && expected != null && bar.value("mode") != "minor") key = expected
                    else if (expected != key || bar.value("mode") == "minor") warnings += "$partName 第 $barNumber 小节：调号按实际音高转换为 $key 调，请核对记谱写法"
                }
                val tempoChanges = mutableListOf<ScoreTempoChange>()
                // A start ending with number "1, 2" yields [1, 2], and blank or non-numeric items
                // are dropped.
                bar.elements("ending")
                    .firstOrNull { it.getAttribute("type") == "start" }
                    ?.let { start -> virtualOpen = start.getAttribute("number").split(',').mapNotNull { it.trim().toIntOrNull() } }
                val barEvents = mutableMapOf<String, Int>()
                // Grace notes waiting for their main note, per "voice@staff", with their positions
                val openGraces = mutableMapOf<String, MutableList<Pair<Int, Element>>>()
                // Tick cursor from the start of the measure, at 480 ticks per quarter note.
                var position = 0
                var barHarmony: ScoreChord? = null
                var barText = ""
                var barLabel = ""
                // Children are visited in document order because forward, backup and notes all
                // move the cursor relative to what came before.
                val childNodes = bar.childNodes
                for (i in 0 until childNodes.length) {
                    val node = childNodes.item(i) as? Element ?: continue
                    when (node.tagName) {
                        "harmony" -> {
                            // A chord symbol that fails to parse becomes null, and its label falls
                            // back to root-step plus kind text, for example "C" plus "m7".
                            barHarmony = runCatching { ScoreChords.fromXml(node) }.getOrNull()
                            barLabel = barHarmony?.label() ?: ("${node.value("root-step")}${node.elements("kind").firstOrNull()?.getAttribute("text").orEmpty()}")
                            if (barHarmony == null) warnings += "$partName 第 $barNumber 小节：未支持的和弦保留为文本，请核对"
                        }
                        "direction" -> {
                            // A direction without words keeps the pending text from an earlier
                            // direction.
                            val label = node.value("words").ifBlank { barText }
                            barText = label
                            node.elements("sound")
                                .firstOrNull()
                                ?.getAttribute("tempo")
                                ?.toDoubleOrNull()
                                ?.let { sourceBpm ->
                                    val bpm = sourceBpm.toInt()
                                    // 480 ticks per quarter note
                                    val offset = (node.value("offset").toLongOrNull()?.let { (it * 480L / scoreDivisions).toInt() } ?: 0) + position
                                    // A tempo at the very start of the measure becomes the
                                    // measure's base tempo and also updates this measure's bar in
                                    // projects already created. Later tempos become in-bar
                                    // changes, both clamped to 20..300.
                                    if (offset == 0) {
                                        barBpm = bpm.coerceIn(20, 300)
                                        projectsById.values.forEach { project ->
                                            project.bars.getOrNull(handled)?.bpm = barBpm
                                        }
                                    } else {
                                        tempoChanges += ScoreTempoChange(offset.coerceAtLeast(0), bpm.coerceIn(20, 300))
                                    }
                                }
                        }
                        "forward" -> position += ticksOf(scoreDivisions, node)
                        "backup" -> {
                            position -= ticksOf(scoreDivisions, node)
                            // Backing up past the measure start would produce negative positions,
                            // so the file is rejected.
                            require(position >= 0) { "MusicXML backup 超出小节" }
                        }
                        "note" -> {
                            val voice = node.value("voice").ifBlank { "1" }
                            val staff = node.value("staff").ifBlank { "1" }
                            val line = "$voice@$staff"
                            // Grace notes are queued per voice@staff until a main note claims
                            // them. A grace without steal-time-previous that follows a group that
                            // has it ends that group. The group is attached as after-graces to the
                            // last note already in the voice.
                            if (node.elements("grace").isNotEmpty()) {
                                openGraces[line]?.let { pending ->
                                    val head = pending.firstOrNull()?.second?.elements("grace")?.firstOrNull()
                                    if (head != null && head.hasAttribute("steal-time-previous") && !node.elements("grace").first().hasAttribute("steal-time-previous")) {
                                        val mainStart = projectFor(
                                            projectsById, root, key, beatCount, beatValue, barBpm, partName, handled, details, name,
                                            scorePart, clefs, tabNotation, strings, bar, tempoChanges, virtualOpen, line
                                        ).bars[handled].notes.lastOrNull()
                                        if (mainStart != null) ScoreGraceXml.attach(
                                            mainStart, pending, position,
                                            projectFor(
                                                projectsById, root, key, beatCount, beatValue, barBpm, partName, handled, details, name,
                                                scorePart, clefs, tabNotation, strings, bar, tempoChanges, virtualOpen, line
                                            ).key,
                                            warnings, "$partName 后倚音", true
                                        )
                                        openGraces.remove(line)
                                    }
                                }
                                openGraces.getOrPut(line) { mutableListOf() }.also {
                                    // The size check runs before the add, so at most 256 graces
                                    // can queue on one line.
                                    require(it.size < 256) { "同一位置倚音数量异常" }
                                }.add(position to node)
                                continue
                            }
                            val project = projectFor(
                                projectsById, root, key, beatCount, beatValue, barBpm, partName, handled, details, name,
                                scorePart, clefs, tabNotation, strings, bar, tempoChanges, virtualOpen, line
                            )
                            val target = project.bars[handled]
                            // Pending graces marked steal-time-previous belong to the note before
                            // this one. They are attached there before this note is added, or only
                            // warned about if the voice has no earlier note in this bar.
                            openGraces[line]?.let { pending ->
                                if (pending.firstOrNull()?.second?.elements("grace")?.firstOrNull()?.hasAttribute("steal-time-previous") == true) {
                                    val mainStart = target.notes.lastOrNull()
                                    if (mainStart != null) ScoreGraceXml.attach(mainStart, pending, position, project.key, warnings, "$partName 后倚音", true)
                                    else warnings += "$partName：后倚音没有主音，原文件保留"
                                    openGraces.remove(line)
                                }
                            }
                            val value = ticksOf(scoreDivisions, node)
                            // 15360 ticks is 32 quarter notes at 480 each.
                            require(value in 1..15360) { "音符时值超出范围" }
                            val rest = node.elements("rest").isNotEmpty()
                            // Step letters map to 1..7 for C..B. A rest uses 0 and an unpitched
                            // note uses 1, and an unknown step gives -1, which fails the check.
                            val letters = listOf("C", "D", "E", "F", "G", "A", "B").indexOf(node.value("step"))
                            val unpitched = node.elements("unpitched").isNotEmpty()
                            require(rest || unpitched || letters + 1 > 0) { "音高格式无法读取" }
                            val offset = if (rest) 0 else (if (unpitched) 1 else letters + 1)
                            // Octave is stored relative to 4, so octave 5 becomes 1.
                            val octave = if (!rest && !unpitched) {
                                (node.value("octave").toIntOrNull() ?: 4) - 4
                            } else 0
                            val note = ScoreNote(
                                offset,
                                octave,
                                node.value("alter").toIntOrNull() ?: 0,
                                value,
                                label = barLabel,
                                text = barText,
                            )
                            note.chordSymbol = barHarmony
                            // The dynamics percentage is scaled so that 100 gives velocity 90, for
                            // example 120 gives 108. The result is clamped to 1..127, and 90 is
                            // used when the attribute is absent.
                            note.velocity = node.getAttribute("dynamics").toDoubleOrNull()?.let { (it * 90.0 / 100.0).roundToInt().coerceIn(1, 127) } ?: 90
                            // A text like "SSM:x:4" sets technique "x" and interval 4. A missing
                            // or non-numeric second field gives interval 2.
                            node.elements("other-technical").firstOrNull { it.textContent.startsWith("SSM:") }?.textContent?.removePrefix("SSM:")?.split(':')?.also {
                                note.technique = it.firstOrNull().orEmpty()
                                note.techniqueInterval = it.getOrNull(1)?.toIntOrNull() ?: 2
                            }
                            if (unpitched) {
                                project.notation = "节奏谱"
                                project.instrument = "鼓组"
                                val drum = node.elements("instrument").firstOrNull()?.getAttribute("id")?.let { instr[it] }
                                if (drum == null) warnings += "$partName：无 GM 乐器映射的打击乐按底鼓转换，请校对"
                                // Drum notes without a mapped instrument fall back to 36 and raise
                                // a warning.
                                note.drums = mutableListOf(drum ?: 36)
                            } else if (!rest) {
                                // The written step and alter are stored after the pitch is set, so
                                // the spelling in the file is kept.
                                ScoreEditing.setPitch(note, note.midi("C"), project.key)
                                note.pitchStep = node.value("step")
                                note.pitchAlter = node.value("alter").toIntOrNull() ?: 0
                            }
                            ScoreGraceXml.readNatural(note, node, project.key, warnings, "$partName 第 $barNumber 小节")
                            // Tab positions are stored as "string:fret", for example "3:5". They
                            // are stored only when both values are numeric.
                            node.value("string").toIntOrNull()?.let { s ->
                                node.value("fret").toIntOrNull()?.let { f -> note.fingering = "$s:$f" }
                            }
                            // A note without a chord element starts a new event. If the voice has
                            // only 960 ticks so far and the cursor is at 1440, a 480-tick rest
                            // fills the gap first. A cursor behind the emitted total means an
                            // overlap, which is an error.
                            if (node.elements("chord").isEmpty()) {
                                val emitted = target.notes.sumOf { it.ticks }
                                if (position > emitted) target.notes += ScoreNote(0, ticks = position - emitted)
                                if (position < emitted) throw IllegalArgumentException("$partName 第 $barNumber 小节：同一 voice 的音符发生重叠，请先拆分声部")
                                // Records where this event starts, so that queued ordinary graces
                                // can be attached at that position below.
                                barEvents[line] = position
                                position += value
                                node.elements("lyric").forEach { entry ->
                                    val verse = entry.getAttribute("number").toIntOrNull() ?: 1
                                    val sung = entry.value("text")
                                    // Verse 1 fills the main lyric and verses 2..4 go into the
                                    // verses map. Other verse numbers are dropped.
                                    if (verse == 1) note.lyric = sung else if (verse in 2..4) note.verses[verse] = sung
                                    entry.elements("extend").forEach {
                                        val id = "lyric:$line:$verse"
                                        if (it.getAttribute("type") == "start") pendingLinks[id] = note.id
                                        else if (it.getAttribute("type") == "stop") pendingLinks.remove(id)?.let { left -> project.links += ScoreLink(left, note.id, "lyric", if (verse == 1) null else verse) }
                                    }
                                }
                                node.elements("tie").forEach {
                                    val id = "tie:$line:${note.midi(project.key)}"
                                    // The stop is handled before the start, so a note that ends
                                    // one tie and begins another links back to its predecessor and
                                    // then opens a new link. Ties are matched by voice@staff and
                                    // pitch.
                                    if (it.getAttribute("type") == "stop") pendingLinks.remove(id)?.let { left -> project.links += ScoreLink(left, note.id, "tie") }
                                    if (it.getAttribute("type") == "start") pendingLinks[id] = note.id
                                }
                                node.elements("slur").forEach {
                                    // Slurs are matched by voice@staff and slur number, so
                                    // overlapping slurs with different numbers stay apart.
                                    val id = "slur:$line:${it.getAttribute("number")}"
                                    if (it.getAttribute("type") == "stop") pendingLinks.remove(id)?.let { left -> project.links += ScoreLink(left, note.id, "slur") }
                                    if (it.getAttribute("type") == "start") pendingLinks[id] = note.id
                                }
                                ScoreXmlNotation.read(note, node, target, warnings, "$partName 第 $barNumber 小节")
                                xmlById[note.id] = node
                                // Pending direction text, labels and harmony apply only to the
                                // next non-chord note. Chord members do not clear them.
                                barText = ""
                                barLabel = ""
                                barHarmony = null

                                // Ordinary graces queued on this voice are attached to this main
                                // note at the position where it starts.
                                openGraces.remove(line)?.let { graces ->
                                    ScoreGraceXml.attach(note, graces, barEvents.getValue(line), project.key, warnings, "$partName 第 $barNumber 小节")
                                }
                                if (node.elements("articulations").isNotEmpty()) warnings += "$partName 第 $barNumber 小节：奏法记号需人工核对，实际时值已保留"
                                target.notes += note
                            } else {
                                // A chord member folds into the previous event only when it is
                                // pitched or unpitched, not a rest, and has the same duration.
                                // Unpitched members merge drum numbers without duplicates.
                                // Fingering becomes a comma list only if both notes have one, and
                                // is cleared otherwise.
                                val sharedDuration = target.notes.lastOrNull()
                                if (openGraces.remove(line) != null) warnings += "$partName 第 $barNumber 小节：和声音前的复杂倚音未转换，原文件保留"
                                if (sharedDuration != null && !rest && sharedDuration.ticks == value) {
                                    if (!unpitched) {
                                        sharedDuration.extraPitches.add(note.midi(project.key))
                                    } else {
                                        sharedDuration.drums = (sharedDuration.drums + note.drums).distinct().toMutableList()
                                        if (sharedDuration.velocity != note.velocity) warnings += "$partName：同拍鼓点不同力度按首音力度合并，请校对"
                                    }
                                    if (sharedDuration.fingering.isNotBlank() && note.fingering.isNotBlank()) sharedDuration.fingering += "," + note.fingering else sharedDuration.fingering = ""
                                } else warnings += "$partName 第 $barNumber 小节：不同时值和声音需拆分声部"
                            }
                        }
                    }
                }
                // Graces still queued at the end of the measure are attached as after-graces to
                // the voice's last note only when every one steals time from the previous note.
                // Otherwise a warning is added.
                openGraces.forEach { (line, graces) ->
                    val mainStart = projectsById[line]?.bars?.getOrNull(handled)?.notes?.lastOrNull()
                    if (mainStart != null && graces.all { it.second.elements("grace").first().hasAttribute("steal-time-previous") }) {
                        ScoreGraceXml.attach(mainStart, graces, graces.first().first, projectsById.getValue(line).key, warnings, "$partName 后倚音", true)
                    } else warnings += "$partName 第 $barNumber 小节：小节末尾/无主音的倚音未转换，原文件保留"
                }
                // Every project gets a bar at this index, even voices silent in this measure,
                // using the current time signature. This keeps bar indexes aligned across
                // projects.
                projectsById.values.forEach { project ->
                    while (project.bars.size <= handled) {
                        project.bars += ScoreBar(timeBeats = beatCount, beatValue = beatValue)
                    }
                    project.bars[handled].tempoChanges = tempoChanges.toList()
                    ScoreXmlNotation.sanitize(project.bars[handled], warnings, "$partName 第 $barNumber 小节")
                    // An implicit measure, such as a pickup, spans only the ticks it actually
                    // contains.
                    if (bar.getAttribute("implicit") == "yes") project.bars[handled].spanTicks = project.bars[handled].notes.sumOf { it.ticks }
                }
                // The latest tempo change of the measure carries over to the next one
                tempoChanges.maxByOrNull { it.offset }?.let { barBpm = it.bpm }
                // A stop or discontinue ending closes the volta for the following measures.
                if (bar.elements("ending").any { it.getAttribute("type") in listOf("stop", "discontinue") }) {
                    virtualOpen = emptyList()
                }
                handled++
            }
            // Any link start never matched by a stop is reported once for the part.
            if (pendingLinks.isNotEmpty()) {
                warnings += "$partName 有未闭合关联线，请核对原谱"
            }
            // Projects left with no notes are dropped. The rest go through the rhythm, ornament,
            // grace and span passes in this order and then validate.
            projectsById.values.filter { it.allNotes().isNotEmpty() }.forEach { project ->
                project.lyricsDraft = project.allNotes().joinToString("") { it.lyric }
                ScoreXmlRhythm.read(project, xmlById, warnings)
                ScoreXmlNotation.sanitizeOrnaments(project, warnings)
                ScoreGraceXml.sanitize(project, warnings)
                ScoreSpanXml.restore(project, metadataOf(root, scorePart, "layout"), warnings)
                project.validate()
                // Only issues whose text contains that substring are surfaced as warnings. Other
                // issues are not added here.
                warnings += project.allPartIssues().map { it.second }.filter { it.contains("弦品") }
                parts += project.partName to project
            }
        }
        // At least one part and no more than eight are accepted. Warnings are deduplicated while
        // keeping their first-seen order.
        require(parts.isNotEmpty()) { "没有可转换的音符，原文件未修改" }
        require(parts.size <= 8) { "曲谱超过 8 个声部，请拆分后导入" }
        return ImportedScore(name, parts, warnings.distinct())
    }
}
