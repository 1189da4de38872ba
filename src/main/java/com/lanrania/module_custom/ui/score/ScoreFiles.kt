/*
 * Turns a user-picked score file into an ImportedScore. import reads the content URI under an 8 MB
 * cap, and decode sniffs the bytes for JSON, MIDI, zip or XML and sends them to the matching
 * reader. Only after decoding succeeds is the raw file saved in app storage and its path attached.
 * Zip archives are expanded in memory under the same cap, and parse builds a DOM with entity
 * declarations rejected.
 */
/*
 * Converts a partwise MusicXML document into an ImportedScore of up to eight ScoreProject parts,
 * plus a deduplicated list of warnings. It walks each part measure by measure and each measure's
 * children in document order. A tick cursor moves with notes, forward and backup elements, and
 * each note is routed to a project keyed by its voice and staff. Time signature, key, tempo and
 * open-ending state carry from one measure to the next. Ties, slurs and lyric extenders are paired
 * through a per-part map that can span measures, and later passes then post-process every project
 * that has notes.
 */
/*
 * Builds and updates ScoreProject objects from MusicXML measures, keeping one project per key in a
 * map the caller owns. projectFor creates a project the first time it sees a key. It fills the
 * project's metadata from the document's titles, its creator entries and its score-maker
 * miscellaneous fields. On every call it then writes the measure's timing, repeat, ending, barline
 * and clef data into the bar at barIndex. Callers reuse the same map across measures so that each
 * project accumulates its bars.
 */
/*
 * Serializes a ScoreProject into one MusicXML 4.0 score-partwise string in a single pass over a
 * StringBuilder. Output order is the header and identification, then the part list, then one part
 * element per score part, each holding a measure per bar. Each measure holds its attributes,
 * tempo, left barlines, notes and right barlines. Part ids P1, P2 and so on are derived from list
 * position in three separate loops over p.parts(): the metadata fields, score-part and part. Those
 * loops must keep the same order so the ids match. Drum instrument ids declared in the part list
 * are referenced again from the notes.
 */
/*
 * Converts a Standard MIDI File into editable score projects: it parses the header and each track
 * chunk, then regroups each track's notes into voices and lays each voice out as bars. Tempo and
 * time-signature maps are collected from every track and shared by all voices, keyed by ticks
 * converted through readMidiTicks. Each voice becomes one ScoreProject filled through prepareBar
 * and addBarEvent, which share the position and lastEnd counters. Problems that are not fatal are
 * collected as warnings, and structural errors throw through require.
 */
/*
 * Turns MIDI timing data into the bars of a ScoreProject by reading variable-length quantities and
 * laying notes and rests into bars of 480 ticks per quarter note. Two shared Ref.IntRef counters
 * drive the layout: barTick is the offset inside the last bar, and absoluteTick is the offset from
 * the start of the piece. addBarEvent advances both counters. When the last bar is exactly full,
 * addBarEvent opens a new bar and calls prepareBar, which reads the signature and tempo maps at
 * absoluteTick. Both maps need an entry at or before every tick reached, because their floorEntry
 * results are dereferenced directly.
 */
/*
 * Writes a score project to one file under the app's files directory, in the format named by a
 * string: PDF pages, a PNG or a ZIP of PNG slices, WAV, MIDI, MusicXML or project JSON. export
 * checks the project and options, then trims a snapshot to the chosen bar range, strips lyrics,
 * chords or header text as asked, and removes links and lyric tokens that point at notes outside
 * the range. The PDF and long-image paths share one lazily computed layout and cut it into height
 * slices with exportSlices. Progress runs from 0 to 100 through the callback, and a failure while
 * writing deletes the partial file before rethrowing.
 */
/*
 * Turns a score project into shareable image output: each part (or the whole score) gets a painted
 * scene, each scene is cut vertically into page-height slices that never split a system, and each
 * slice is rasterised to PNG at the requested width. The lazily built project/scene pairs are what
 * tie slicing to rendering, so scenes are computed once and reused. Export progress is reported
 * through a callback.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import android.util.AtomicFile
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.util.TreeMap
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.roundToInt
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException

object ScoreFiles {
    /**
     * This one cap, 8,388,608 bytes, applies to the raw stream, to decode's input and to the
     * summed size of all expanded zip entries.
     */
    private const val LIMIT = 8 * 1024 * 1024
    private fun xmlEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun Element.value(name: String) = getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()
    private fun Element.elements(name: String): List<Element> = getElementsByTagName(name).let { l -> (0 until l.length).mapNotNull { l.item(it) as? Element } }

    fun import(context: Context, uri: Uri, name: String): ImportedScore {
        // A null stream makes error throw IllegalStateException, and use closes the stream after
        // reading.
        val bytes = context.contentResolver.openInputStream(uri)?.use(::readBounded) ?: error("无法读取文件")
        val imported = decode(bytes, name)
        val directory = File(context.filesDir, "score_sources").apply { mkdirs() }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "my song (v2).mxl" becomes "my_song__v2_.mxl", and the UUID prefix keeps
        // identical names apart.
        val sourceFile = File(directory, "${UUID.randomUUID()}_${name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(100)}")
        val atomicFile = AtomicFile(sourceFile)
        val stream = atomicFile.startWrite()
        // failWrite discards the partial temporary file before rethrowing, so a failed copy never
        // replaces or leaves a half-written source.
        try { stream.write(bytes); atomicFile.finishWrite(stream) } catch (e: Exception) { atomicFile.failWrite(stream); throw e }
        return imported.copy(sourcePath = sourceFile.absolutePath)
    }
    private fun readBounded(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream(); val buffer = ByteArray(8 * 1024); var total = 0
        // The total is checked before the chunk is buffered, so a stream even one byte over the
        // limit throws IllegalArgumentException.
        while (true) { val n = input.read(buffer); if (n < 0) break; total += n; require(total <= LIMIT) { "文件超过 8 MB 限制" }; out.write(buffer, 0, n) }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray, name: String): ImportedScore {
        require(bytes.size <= LIMIT) { "文件过大" }
        val text = String(bytes, Charsets.UTF_8).trimStart()
        when {
            text.startsWith("{") -> return ScoreLegacy.decode(bytes, name)
            // A stream shorter than four bytes yields a shorter string here and simply fails the
            // match.
            String(bytes.take(4).toByteArray(), Charsets.US_ASCII) == "MThd" -> return readMidi(bytes, name)
            bytes.size > 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() -> {
                val entries = mutableMapOf<String, ByteArray>(); var expanded = 0
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    var entry = zip.nextEntry
                    // Directory entries still count toward the expanded size. The count check runs
                    // before each store, so a 201st entry fails, and a repeated entry name
                    // overwrites the earlier bytes.
                    while (entry != null) { val out = readBounded(zip); expanded += out.size; require(expanded <= LIMIT && entries.size < 200) { "压缩文件解压后过大" }; if (!entry.isDirectory) entries[entry.name] = out; entry = zip.nextEntry }
                }
                // With no container.xml or no rootfile, root is null, entries[null] is null and
                // the fallback below applies.
                val root = entries["META-INF/container.xml"]?.let { parse(it).elements("rootfile").firstOrNull()?.getAttribute("full-path") }
                // Without a usable container entry, take the first .musicxml entry or non-META-INF .xml entry in archive order.
                val xml = entries[root] ?: entries.entries.firstOrNull { it.key.endsWith(".musicxml") || (!it.key.startsWith("META-INF/") && it.key.endsWith(".xml")) }?.value
                ?: error("MXL 中没有曲谱")
                return readXml(xml, name)
            }
            // A case-insensitive extension or a leading '<' is enough to attempt MusicXML.
            name.endsWith(".xml", true) || name.endsWith(".musicxml", true) || String(bytes, Charsets.UTF_8).trimStart().startsWith("<") -> return readXml(bytes, name)
            else -> throw IllegalArgumentException("当前支持 MusicXML、MXL 和标准 MIDI；该格式尚未开放")
        }
    }

    private fun parse(bytes: ByteArray): Element {
        // Dropping zero bytes lets UTF-16 text such as "<!ENTITY" still match the check below.
        val safeXml = bytes.filterNot { it == 0.toByte() }.toByteArray()
        // ISO-8859-1 maps every byte to one character, so decoding never fails and the search is
        // case-insensitive.
        require(!String(safeXml, Charsets.ISO_8859_1).contains("<!ENTITY", true)) {
            "不支持含实体声明的 XML，请导出标准 MusicXML"
        }
        val factory = DocumentBuilderFactory.newInstance()
        // Parsers that lack these features throw here, and that is ignored so parsing still
        // proceeds.
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Throwable) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Throwable) {}
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        // Any external entity or DTD resolves to empty input, so nothing outside the bytes is
        // read.
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        return builder.parse(ByteArrayInputStream(bytes)).documentElement
    }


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
            var openEndings = emptyList<Int>()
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
                    ?.let { start -> openEndings = start.getAttribute("number").split(',').mapNotNull { it.trim().toIntOrNull() } }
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
                                        val hostNote = projectFor(
                                            projectsById, root, key, beatCount, beatValue, barBpm, partName, handled, details, name,
                                            scorePart, clefs, tabNotation, strings, bar, tempoChanges, openEndings, line
                                        ).bars[handled].notes.lastOrNull()
                                        if (hostNote != null) ScoreGraceXml.attach(
                                            hostNote, pending, position,
                                            projectFor(
                                                projectsById, root, key, beatCount, beatValue, barBpm, partName, handled, details, name,
                                                scorePart, clefs, tabNotation, strings, bar, tempoChanges, openEndings, line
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
                                scorePart, clefs, tabNotation, strings, bar, tempoChanges, openEndings, line
                            )
                            val target = project.bars[handled]
                            // Pending graces marked steal-time-previous belong to the note before
                            // this one. They are attached there before this note is added, or only
                            // warned about if the voice has no earlier note in this bar.
                            openGraces[line]?.let { pending ->
                                if (pending.firstOrNull()?.second?.elements("grace")?.firstOrNull()?.hasAttribute("steal-time-previous") == true) {
                                    val hostNote = target.notes.lastOrNull()
                                    if (hostNote != null) ScoreGraceXml.attach(hostNote, pending, position, project.key, warnings, "$partName 后倚音", true)
                                    else warnings += "$partName：后倚音没有主音，原文件保留"
                                    openGraces.remove(line)
                                }
                            }
                            val duration = ticksOf(scoreDivisions, node)
                            // 15360 ticks is 32 quarter notes at 480 each.
                            require(duration in 1..15360) { "音符时值超出范围" }
                            val rest = node.elements("rest").isNotEmpty()
                            // Step letters map to 1..7 for C..B. A rest uses 0 and an unpitched
                            // note uses 1, and an unknown step gives -1, which fails the check.
                            val stepIndex = listOf("C", "D", "E", "F", "G", "A", "B").indexOf(node.value("step"))
                            val unpitched = node.elements("unpitched").isNotEmpty()
                            require(rest || unpitched || stepIndex + 1 > 0) { "音高格式无法读取" }
                            val degree = if (rest) 0 else (if (unpitched) 1 else stepIndex + 1)
                            // Octave is stored relative to 4, so octave 5 becomes 1.
                            val octave = if (!rest && !unpitched) {
                                (node.value("octave").toIntOrNull() ?: 4) - 4
                            } else 0
                            val note = ScoreNote(
                                degree,
                                octave,
                                node.value("alter").toIntOrNull() ?: 0,
                                duration,
                                chord = barLabel,
                                mark = barText,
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
                                position += duration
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
                                val previousEvent = target.notes.lastOrNull()
                                if (openGraces.remove(line) != null) warnings += "$partName 第 $barNumber 小节：和声音前的复杂倚音未转换，原文件保留"
                                if (previousEvent != null && !rest && previousEvent.ticks == duration) {
                                    if (!unpitched) {
                                        previousEvent.extraPitches.add(note.midi(project.key))
                                    } else {
                                        previousEvent.drums = (previousEvent.drums + note.drums).distinct().toMutableList()
                                        if (previousEvent.velocity != note.velocity) warnings += "$partName：同拍鼓点不同力度按首音力度合并，请校对"
                                    }
                                    if (previousEvent.fingering.isNotBlank() && note.fingering.isNotBlank()) previousEvent.fingering += "," + note.fingering else previousEvent.fingering = ""
                                } else warnings += "$partName 第 $barNumber 小节：不同时值和声音需拆分声部"
                            }
                        }
                    }
                }
                // Graces still queued at the end of the measure are attached as after-graces to
                // the voice's last note only when every one steals time from the previous note.
                // Otherwise a warning is added.
                openGraces.forEach { (line, graces) ->
                    val hostNote = projectsById[line]?.bars?.getOrNull(handled)?.notes?.lastOrNull()
                    if (hostNote != null && graces.all { it.second.elements("grace").first().hasAttribute("steal-time-previous") }) {
                        ScoreGraceXml.attach(hostNote, graces, graces.first().first, projectsById.getValue(line).key, warnings, "$partName 后倚音", true)
                    } else warnings += "$partName 第 $barNumber 小节：小节末尾/无主音的倚音未转换，原文件保留"
                }
                // Every project gets a bar at this index, even voices silent in this measure,
                // using the current time signature. This keeps bar indexes aligned across
                // projects.
                projectsById.values.forEach { project ->
                    while (project.bars.size <= handled) {
                        project.bars += ScoreBar(beats = beatCount, beatUnit = beatValue)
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
                    openEndings = emptyList()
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
                ScoreSpanXml.restore(project, metadataValue(root, scorePart, "layout"), warnings)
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
        musicalKey: String,
        beats: Int,
        beatUnit: Int,
        bpm: Int,
        partName: String,
        barIndex: Int,
        staffDetails: Element?,
        fileName: String,
        part: Element,
        clefs: List<Element>,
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
                title = workTitle,
                subtitle = movement,
                lyricist = lyric,
                composer = composer,
                arranger = arranger,
                tags = projectTags,
                key = musicalKey,
                beats = beats,
                beatUnit = beatUnit,
                bpm = bpm,
                bars = MutableList(barIndex + 1) { ScoreBar() },
                partName = projectPartName,
                instrument = metadataValue(document, part, "instrument").ifBlank { if (clefs.firstOrNull()?.value("sign") == "percussion") "鼓组" else "钢琴" },
                notation = metadataValue(document, part, "notation").ifBlank { when (clefs.firstOrNull()?.value("sign")) { "percussion" -> "节奏谱"; "TAB" -> stringsLabel; else -> "五线谱" } },
                clef = metadataValue(document, part, "clef").ifBlank { if (part.elements("clef").firstOrNull()?.value("sign") == "F") "bass" else "treble" },
                tuning = metadataValue(document, part, "tuning").ifBlank { tuning.joinToString(",") },
                capo = metadataValue(document, part, "capo").toIntOrNull() ?: staffDetails?.value("capo")?.toIntOrNull() ?: 0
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


    /**
     * The project is validated before anything is appended, so an exception from validate leaves
     * no partial document.
     */
    fun musicXml(p: ScoreProject): String = buildString {
        p.validate()

        // ====================================================================================
        //  1. 头部信息与元数据 (Header & Metadata)
        // ====================================================================================
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><score-partwise version=\"4.0\">")
        append("<work><work-title>${xmlEscape(p.title)}</work-title></work>")
        // A blank subtitle omits movement-title entirely rather than writing an empty element.
        if (p.subtitle.isNotBlank()) append("<movement-title>${xmlEscape(p.subtitle)}</movement-title>")

        val composer = xmlEscape(p.composer)
        val lyricist = xmlEscape(p.lyricist)
        val arranger = xmlEscape(p.arranger)
        // The tags are serialized to JSON and then XML-escaped, so the whole collection survives
        // as the text of one miscellaneous-field.
        val tags = Gson().toJson(p.tags)
        // Identification and miscellaneous are left open here because the per-part fields below
        // must be written inside them; both are closed after that loop.
        append(
            "<identification><creator type=\"composer\">$composer</creator><creator type=\"lyricist\">$lyricist</creator><creator type=\"arranger\">$arranger</creator><miscellaneous><miscellaneous-field name=\"score-maker-tags\">${xmlEscape(tags)}</miscellaneous-field>"
        )

        // 写入扩展元数据字段 (Custom Metadata)
        p.parts().forEachIndexed { index, part ->
            val i = index + 1
            // Each key becomes a field name suffixed with the 1-based part id, such as
            // score-maker-clef-P2 for the second part. Capo is converted to a string so every
            // value can pass through xmlEscape.
            val meta = mapOf(
                "notation" to part.notation,
                "instrument" to part.instrument,
                "tuning" to part.tuning,
                "capo" to part.capo.toString(),
                "clef" to part.clef,
                "layout" to ScoreSpanXml.encode(p, part)
            )
            meta.forEach { (k, v) ->
                append("<miscellaneous-field name=\"score-maker-$k-P$i\">${xmlEscape(v)}</miscellaneous-field>")
            }
        }
        append("</miscellaneous></identification>")

        // ====================================================================================
        //  2. 声部定义 (Part List)
        // ====================================================================================
        append("<part-list>")
        p.parts().forEachIndexed { index, part ->
            val i = index + 1
            append("<score-part id=\"P$i\"><part-name>${xmlEscape(part.name)}</part-name>")

            // 节奏谱特殊处理：定义打击乐器音轨
            if (part.notation == "节奏谱") {
                // Rests (degree 0) are skipped, and one note may yield several drum numbers.
                // distinct() makes each P$i-D$d instrument id declared only once per part.
                val drums = part.bars.flatMap { it.notes }.filter { it.degree > 0 }
                    .flatMap { ScorePerformance.drums(it) }.distinct()

                drums.forEach { d ->
                    val name = ScorePerformance.drumNames[d] ?: "GM $d"
                    append("<score-instrument id=\"P$i-D$d\"><instrument-name>${xmlEscape(name)}</instrument-name></score-instrument>")
                }
                drums.forEach { d ->
                    append("<midi-instrument id=\"P$i-D$d\"><midi-channel>10</midi-channel><midi-unpitched>${d + 1}</midi-unpitched></midi-instrument>")
                }
            }
            append("</score-part>")
        }
        append("</part-list>")

        // ====================================================================================
        //  3. 乐谱主体 (Part Body)
        // ====================================================================================
        p.parts().forEachIndexed { partIdx, part ->
            val partId = partIdx + 1
            append("<part id=\"P$partId\">")

            part.bars.forEachIndexed { barIdx, bar ->
                val measureNum = barIdx + 1
                // 弱起或跨小节时值的小节标记为 implicit
                val implicit = if ((barIdx == 0 && p.pickup) || bar.spanTicks > 0) " implicit=\"yes\"" else ""
                append("<measure number=\"$measureNum\"$implicit>")

                // A bar flagged breakBefore forces a new system to start with this measure.
                if (bar.breakBefore) append("<print new-system=\"yes\"/>")

                // ==========================================
                //  3.1 属性定义 (Attributes: Time, Key, Clef)
                // ==========================================
                val beats = bar.beats.takeIf { it > 0 } ?: p.beats
                val unit = bar.beatUnit.takeIf { it > 0 } ?: p.beatUnit
                // Maps the project key to circle-of-fifths position. Any key not in the map,
                // including minor or misspelled names, is written as 0 (C major).
                val keyFifths = mapOf(
                    "Cb" to -7,
                    "Gb" to -6,
                    "Db" to -5,
                    "Ab" to -4,
                    "Eb" to -3,
                    "Bb" to -2,
                    "C" to 0,
                    "G" to 1,
                    "D" to 2,
                    "A" to 3,
                    "E" to 4,
                    "B" to 5,
                    "F" to -1,
                    "F#" to 6,
                    "C#" to 7
                )[p.key] ?: 0

                // 判断乐谱类型与谱号
                val drumMode = part.notation == "节奏谱"
                val tabClef = listOf("吉他六线谱", "尤克里里四线谱", "贝司四线谱").contains(part.notation)
                val clef = part.clefAt(barIdx)

                // 处理调号与谱号符号
                val outputFifths = if (drumMode) 0 else keyFifths
                // Precedence is percussion, then TAB, then bass, with treble for everything else.
                val sign = if (drumMode) "percussion" else if (tabClef) "TAB" else if (clef == "bass") "F" else "G"
                val line = if (clef == "bass") 4 else 2

                // Attributes are repeated in every measure. Divisions of 480 per quarter match the
                // tick values used for duration and the 480-to-quarter entry of the type table
                // below.
                append("<attributes><divisions>480</divisions><key><fifths>$outputFifths</fifths></key><time><beats>$beats</beats><beat-type>$unit</beat-type></time><clef><sign>$sign</sign><line>$line</line></clef>")

                // TAB 谱的特殊定弦与变调夹设置
                if (tabClef) {
                    val strings = ScoreNotation.tuning(part.notation, part.tuning)
                    append("<staff-details><staff-lines>${strings.size}</staff-lines>")
                    // 映射开放弦音名 (Step/Octave)
                    strings.reversed().forEachIndexed { i, open ->
                        val tuningLine = i + 1
                        // Open strings are always spelled as in C major, independent of the
                        // project key.
                        val spelling = ScoreSpelling.pitch(open, "C") // 按 C 大调拼写
                        append("<staff-tuning line=\"$tuningLine\"><tuning-step>${spelling.step}</tuning-step><tuning-alter>${spelling.alter}</tuning-alter><tuning-octave>${spelling.octave}</tuning-octave></staff-tuning>")
                    }
                    append("<capo>${part.capo}</capo></staff-details>")
                }
                append("</attributes>")

                // ==========================================
                //  3.2 速度标记 (Tempo)
                // ==========================================
                if (barIdx == 0 || bar.bpm > 0) {
                    append("<direction><sound tempo=\"${bar.bpm.takeIf { it > 0 } ?: p.bpm}\"/></direction>")
                }
                bar.tempoChanges.forEach {
                    // Mid-bar tempo changes are written as separate directions, each placed at its
                    // own offset.
                    append("<direction><offset>${it.offset}</offset><sound tempo=\"${it.bpm}\"/></direction>")
                }

                // ==========================================
                //  3.3 重复记号与反复结尾 (Repeat / Ending) - 左侧
                // ==========================================
                if (bar.repeatStart) append("<barline location=\"left\"><repeat direction=\"forward\"/></barline>")
                // Multiple passes are joined as a list, so passes 1 and 2 give number "1,2".
                if (bar.endingPasses.isNotEmpty()) append("<barline location=\"left\"><ending number=\"${bar.endingPasses.joinToString(",")}\" type=\"start\"/></barline>")

                // 预计算符杠分组 (决定哪些音符由横梁相连)
                val beamGroups = ScoreEngraving.beamGroups(bar, 0, bar.notes.size, beats, unit)

                // ==========================================
                //  3.4 音符循环 (Notes)
                // ==========================================
                bar.notes.forEachIndexed { index, note ->
                    // 和弦符号 (Harmony)
                    if (note.chord.isNotBlank()) append(ScoreChords.xml(note))
                    // 文字记号 (Direction/Words)
                    if (note.mark.isNotBlank()) append("<direction><direction-type><words>${xmlEscape(note.mark)}</words></direction-type></direction>")

                    // 获取关联的线条 (Slur/Tie/Lyric) 与附件数据
                    val links = p.links.filter { it.start == note.id || it.end == note.id }
                    // Fret positions exist only for tablature parts; elsewhere positions stays
                    // null and the technical output skips them.
                    val positions = if (tabClef) ScoreNotation.positions(
                        note, p.key, part.notation, part.tuning, part.capo
                    ) else null
                    // The first element is the sounding main pitch, and every following element
                    // becomes a chord note after the main note.
                    val pitches = if (drumMode) ScorePerformance.drums(note) else listOf(
                        note.midi(p.key)
                    ) + note.extraPitches

                    // Grace notes belonging before the note are written first; the call with true
                    // near the end writes those that follow it.
                    append(ScoreGraceXml.write(note, p.key))
                    // Velocity is scaled so 90 becomes 100, for example 72 gives 80.0.
                    append("<note dynamics=\"${(note.velocity * 100.0 / 90.0)}\">")

                    if (note.degree == 0) {
                        append("<rest/>") // 休止符
                    } else {
                        musicXmlPitch(drumMode, this, p, note, pitches.first()) // 主音
                    }

                    append("<duration>${note.ticks}</duration>")

                    // Tie (连音线) 标记
                    links.filter { it.kind == "tie" }.forEach { tie ->
                        val type = if (tie.end == note.id) "stop" else "start"
                        append("<tie type=\"$type\"/>")
                    }

                    // References the drum instrument declared in the part list for this note's
                    // first drum number.
                    if (drumMode && note.degree > 0) append("<instrument id=\"P$partId-D${pitches.first()}\"/>")

                    append("<voice>1</voice>")

                    // 时值类型 (Type) 与附点 (Dot)
                    val dots = ScoreRhythm.dots(note)
                    val base = ScoreRhythm.base(note)
                    // Only exact base values get a type. Any other base omits both type and dots,
                    // leaving duration alone to carry the length.
                    val type = mapOf(
                        60 to "32nd",
                        120 to "16th",
                        240 to "eighth",
                        480 to "quarter",
                        960 to "half",
                        1920 to "whole"
                    )[base]
                    if (type != null) {
                        append("<type>$type</type>")
                        repeat(dots) { append("<dot/>") }
                    }

                    // 还原记号 (Accidental)。仅在明确标记且拼写无升降时输出。
                    if (
                        note.degree > 0 &&
                        note.explicitNatural &&
                        ScoreSpelling.pitch(note.midi(p.key), p.key, note).alter == 0
                    ) {
                        append("<accidental>natural</accidental>")
                    }
                    append(ScoreXmlNotation.timeModification(note))

                    // 横梁 (Beam)
                    val group = beamGroups.firstOrNull { index in it }
                    if (group != null) {
                        val pos = group.indexOf(index)
                        // Each flag is one beam level. At each level, the neighbours in the same
                        // group decide whether the beam continues, begins, ends or becomes a hook.
                        val flagCount = ScorePerformance.flags(note)
                        repeat(flagCount) { i ->
                            val level = i + 1
                            // 判断该层横梁是 "连接前后" (continue) 还是 "钩子" (hook)
                            val hasPrev = group.getOrNull(pos - 1)
                                ?.let { ScorePerformance.flags(bar.notes[it]) > i } == true
                            val hasNext = group.getOrNull(pos + 1)
                                ?.let { ScorePerformance.flags(bar.notes[it]) > i } == true
                            val state = if (hasPrev && hasNext) "continue"
                            else if (hasNext) "begin"
                            else if (hasPrev) "end"
                            else if (pos == 0) "forward hook" else "backward hook"
                            append("<beam number=\"$level\">$state</beam>")
                        }
                    }

                    // ----------------------------------------
                    //  Notations (圆滑/技巧/装饰)
                    // ----------------------------------------
                    if (links.any { it.kind != "lyric" } || positions?.isNotEmpty() == true || note.technique.isNotBlank() || note.tuplet != null || note.rhythm != null || note.ornament != 0 || note.explicitNatural) {
                        append("<notations>")
                        append(ScoreXmlNotation.notations(note))
                        // The explicitNatural flag is also written as a custom marker, separate
                        // from the visible accidental.
                        if (note.explicitNatural) append("<other-notation type=\"single\">SSM-EXPLICIT-NATURAL</other-notation>")
                        musicXmlTechnical(positions, note, this, 0)

                        // 圆滑线 (Tie/Slur)
                        links.filter { it.kind != "lyric" }.forEach { link ->
                            val type = if (link.end == note.id) "stop" else "start"
                            // Slur numbers cycle through 1 to 16 by the link's position in the
                            // project list, so the link at index 17 uses number 2.
                            val linkNumber = p.links.indexOf(link) % 16 + 1
                            if (link.kind == "tie") {
                                // Ties produce the notated tied here, alongside the tie element
                                // written after duration.
                                append("<tied type=\"$type\"/>")
                            } else {
                                append("<slur type=\"$type\" number=\"$linkNumber\"/>")
                            }
                        }
                        append("</notations>")
                    }

                    // ----------------------------------------
                    //  Lyrics (歌词)
                    // ----------------------------------------
                    val verses = note.verses.toMutableMap()
                    // 单行歌词写入第一段
                    if (note.lyric.isBlank()) {
                        // A blank lyric replaces verse 1 only when a verse-1 lyric link touches
                        // the note, so the extend still has a lyric to sit in; otherwise verse 1
                        // from note.verses is kept. A non-blank lyric always overrides verse 1.
                        if (links.any { it.kind == "lyric" && (it.verse ?: 1) == 1 }) verses[1] =
                            note.lyric
                    } else verses[1] = note.lyric
                    // Any verse with a lyric link on this note gets at least an empty entry, so
                    // its extend is not lost.
                    links.filter { it.kind == "lyric" }
                        .forEach { verses.putIfAbsent(it.verse ?: 1, "") }

                    // Verses are emitted in ascending number order.
                    verses.toSortedMap().forEach { (number, text) ->
                        append("<lyric number=\"$number\"><text>${xmlEscape(text)}</text>")
                        // 歌词延长线 (Extend)
                        links.filter { it.kind == "lyric" && (it.verse ?: 1) == number }
                            .forEach { link ->
                                val type = if (link.end == note.id) "stop" else "start"
                                append("<extend type=\"$type\"/>")
                            }
                        append("</lyric>")
                    }

                    append("</note>")

                    // 处理和弦（同时发声的多个音）
                    if (note.degree > 0) pitches.drop(1).forEachIndexed { chordIndex, midi ->
                        append("<note dynamics=\"${(note.velocity * 100.0 / 90.0)}\"><chord/>")
                        musicXmlPitch(drumMode, this, p, note, midi)
                        append("<duration>${note.ticks}</duration>")
                        if (drumMode) append("<instrument id=\"P$partId-D$midi\"/>")
                        append("<voice>1</voice>")
                        if (type != null) {
                            append("<type>$type</type>")
                            repeat(dots) { append("<dot/>") }
                        }
                        append(ScoreXmlNotation.timeModification(note))
                        // Positions are indexed in the same order as pitches, so chord note
                        // chordIndex uses position chordIndex + 1.
                        if (positions?.getOrNull(chordIndex + 1) != null) {
                            append("<notations>")
                            musicXmlTechnical(positions, note, this, chordIndex + 1)
                            append("</notations>")
                        }
                        append("</note>")
                    }
                    append(ScoreGraceXml.write(note, p.key, true))
                }

                // ==========================================
                //  3.5 小节线与重复 - 右侧
                // ==========================================
                if (bar.endLine > 0 && !bar.repeatEnd) append("<barline location=\"right\"><bar-style>${if (bar.endLine == 1) "light-light" else "light-heavy"}</bar-style></barline>")
                // The ending closes as stop when this bar repeats back and as discontinue
                // otherwise.
                if (bar.endingPasses.isNotEmpty()) append("<barline location=\"right\"><ending number=\"${bar.endingPasses.joinToString(",")}\" type=\"${if (bar.repeatEnd) "stop" else "discontinue"}\"/></barline>")
                if (bar.repeatEnd) append("<barline location=\"right\"><repeat direction=\"backward\" times=\"${bar.repeatTimes}\"/></barline>")

                append("</measure>")
            }
            append("</part>")
        }
        append("</score-partwise>")
    }

    private fun musicXmlTechnical(positions: List<Pair<Int, Int>>?, note: ScoreNote, sb: StringBuilder, pitchIndex: Int) {
        if (positions?.getOrNull(pitchIndex) == null && (pitchIndex != 0 || note.technique.isBlank())) return
        sb.append("<technical>")
        positions?.getOrNull(pitchIndex)?.let { position -> sb.append("<string>${position.first + 1}</string><fret>${position.second}</fret>") }
        if (pitchIndex == 0 && note.technique.isNotBlank()) sb.append("<other-technical>SSM:${note.technique}:${note.techniqueInterval}</other-technical>")
        sb.append("</technical>")
    }

    private fun musicXmlPitch(drum: Boolean, sb: StringBuilder, p: ScoreProject, note: ScoreNote, midi: Int) {
        if (drum) {
            val step = when (midi) { 36 -> "E"; 38, 37 -> "B"; 42, 46, 49, 51 -> "A"; else -> "D" }
            sb.append("<unpitched><display-step>$step</display-step><display-octave>${ if (midi in listOf(36,38,37)) 4 else 5 }</display-octave></unpitched>")
        } else {
            val spelling = ScoreSpelling.pitch(midi, p.key, note.takeIf { midi == it.midi(p.key) })
            sb.append("<pitch><step>${spelling.step}</step><alter>${spelling.alter}</alter><octave>${spelling.octave}</octave></pitch>")
        }
    }

    private data class MidiMessage(val tick: Int, val type: Int, val bytes: ByteArray)

    private fun vlq(out: DataOutputStream, value0: Int) {
        require(value0 >= 0)
        var value = value0
        var buffer = value and 127
        value = value ushr 7
        while (value > 0) { buffer = (buffer shl 8) or ((value and 127) or 128); value = value ushr 7 }
        while (true) { out.writeByte(buffer and 255); if ((buffer and 128) == 0) break; buffer = buffer ushr 8 }
    }

    fun midi(p: ScoreProject): ByteArray {
        val timeline = ScoreTimeline.build(p)
        val tracks = mutableListOf<ByteArray>()
        p.parts().forEachIndexed { partIndex, part ->
            val messages = mutableListOf<MidiMessage>()
            fun meta(tick: Int, type: Int, bytes: ByteArray) {
                messages += MidiMessage(tick, -2, ByteArrayOutputStream().also { buffer ->
                    DataOutputStream(buffer).use { out -> out.writeByte(255); out.writeByte(type); vlq(out, bytes.size); out.write(bytes) }
                }.toByteArray())
            }
            meta(0, 3, part.name.toByteArray())
            if (partIndex == 0) {
                // Tempo and time signature meta events go into the first track only.
                timeline.tempos.forEach { c ->
                    val micros = 60000000 / c.bpm
                    meta(c.tick, 0x51, byteArrayOf((micros ushr 16).toByte(), (micros ushr 8).toByte(), micros.toByte()))
                    meta(c.tick, 0x58, byteArrayOf(c.beats.toByte(), (ln(c.unit.toDouble()) / ln(2.0)).toInt().toByte(), 24, 8))
                }
            }
            val drum = part.notation == "节奏谱"
            val channel = if (drum) 9 else partIndex % 9
            val program = when (part.instrument) { "吉他" -> 24; "古筝" -> 107; "管风琴" -> 19; "吉他采样" -> 24; else -> 0 }
            fun cc(controller: Int, value: Int) = messages.add(MidiMessage(0, -1, byteArrayOf((0xB0 + channel).toByte(), controller.toByte(), value.toByte())))
            messages += MidiMessage(0, -1, byteArrayOf((0xC0 + channel).toByte(), program.toByte()))
            // RPN 0 sets the pitch-bend range to 12 semitones, then the
            // null RPN (127/127) deselects it.
            if (!drum) listOf(101 to 0,100 to 0,6 to 12,38 to 0,101 to 127,100 to 127).forEach { (a,b)->cc(a,b) }
            timeline.events.filter { it.part == partIndex }.forEach { event ->
                val duration = event.endTick - event.startTick
                fun bend(tick: Int, semitones: Double, order: Int) {
                    // Pitch-wheel value for a bend over a 12-semitone range.
                    val value = (8192.0 + semitones / 12.0 * 8192.0).roundToInt().coerceIn(0, 16383)
                    messages += MidiMessage(tick, order, byteArrayOf((0xE0 + channel).toByte(), (value and 127).toByte(), (value shr 7).toByte()))
                }
                if (!event.percussion) {
                    if (event.technique in listOf("slideUp", "slideDown", "bend", "hammer", "pull", "vibrato", "harmonic")) {
                        // One pitch-bend event every 20 ticks follows the
                        // technique's pitch curve.
                        for (i in 0 until duration step 20) {
                            val progress = i / duration.toDouble()
                            bend(event.startTick + i, ScorePerformance.offset(event.technique, event.interval, progress, (event.end - event.start) * i / duration), 2)
                        }
                    } else bend(event.startTick, 0.0, 2)
                    bend(event.endTick, 0.0, 1)
                }
                event.pitches.forEach { pitch ->
                    require(pitch >= 0 && pitch < 128)
                    val rapidStep = if (event.technique == "tremolo" && !event.percussion) (duration * 0.09 / (event.end - event.start)).roundToInt().coerceAtLeast(1) else duration
                    for (i in 0 until duration step rapidStep) {
                        val end = min(duration, i + if (event.technique=="mute") (duration*0.12/(event.end-event.start)).roundToInt().coerceAtLeast(1) else rapidStep)
                        messages += MidiMessage(event.startTick + i, 3, byteArrayOf((0x90 + channel).toByte(), pitch.toByte(), event.velocity.toByte()))
                        messages += MidiMessage(event.startTick + end, 0, byteArrayOf((0x80 + channel).toByte(), pitch.toByte(), 0))
                    }
                }

                val note = part.bars[event.bar].notes[event.note]
                // Lyric and chord text go out as meta events where the note starts.
                if (event.notationStart && note.lyric.isNotBlank()) meta(event.startTick, 5, note.lyric.toByteArray())
                if (event.notationStart && note.chord.isNotBlank()) meta(event.startTick,6,"CHORD:${note.chord}".toByteArray())
            }
            ByteArrayOutputStream().also { track ->
                DataOutputStream(track).use { out ->
                    var last=0
                    messages.sortedWith(compareBy<MidiMessage>{it.tick}.thenBy{it.type}).forEach{ vlq(out,(it.tick-last)); out.write(it.bytes); last=it.tick }
                    vlq(out, (timeline.ticks - last).coerceAtLeast(0)); out.write(byteArrayOf(0xFF.toByte(), 0x2F, 0))
                }
            }.toByteArray().let(tracks::add)
        }
        return ByteArrayOutputStream().also { out ->
            DataOutputStream(out).use { writer ->
                writer.writeBytes("MThd"); writer.writeInt(6); writer.writeShort(if (tracks.size == 1) 0 else 1); writer.writeShort(tracks.size); writer.writeShort(480)
                tracks.forEach { bytes -> writer.writeBytes("MTrk"); writer.writeInt(bytes.size); writer.write(bytes) }
            }
        }.toByteArray()
    }

    /**
     * Stateless holder; readMidi keeps all its parsing state in locals, so nothing carries over
     * between calls.
     */
    /**
     * One finished note, with start and end already converted through readMidiTicks; extras holds
     * the other pitches of a merged drum hit.
     */
    private data class ReadMidiEvent(
        val start: Int,
        val end: Int,
        val pitch: Int,
        val channel: Int,
        val velocity: Int,
        val extras: List<Int> = emptyList()
    )

    /**
     * One parsed track: its notes sorted by start, its converted end tick, and lyric and chord
     * text keyed by converted tick.
     */
    private data class ReadMidiTrack(val name: String, val events: List<ReadMidiEvent>, val end: Int, val lyrics: Map<Int, String>, val chords: Map<Int, String>)

    /**
     * Returns one project per voice, named after the file name without its extension; throws
     * IllegalArgumentException on malformed or unsupported input.
     */
    private fun readMidi(bytes: ByteArray, name: String): ImportedScore {
        val data = DataInputStream(ByteArrayInputStream(bytes))
        /**
         * Expects the standard MIDI header chunk id followed by a header length of exactly 6.
         */
        require(data.readInt() == 0x4D546864 && data.readInt() == 6) { "MIDI 头无效" }
        val format = data.readUnsignedShort()
        require(format in 0..1) { "不支持 MIDI 格式 2" }
        val trackCount = data.readUnsignedShort()
        val division = data.readUnsignedShort()
        /**
         * A division with the high bit set is SMPTE timing, which falls outside 1..0x7FFF and is
         * rejected.
         */
        require(trackCount in 1..128 && division in 1..0x7FFF) { "MIDI 轨数或 SMPTE 时间格式不支持" }

        var absTick = 0
        /**
         * Tick 0 defaults to 80 BPM and 4/4, so the later lookups at key 0 always find a value.
         */
        val tempoMap = TreeMap(mapOf(0 to 80))
        val timeSigMap = TreeMap(mapOf(0 to (4 to 4)))
        val tracks = mutableListOf<ReadMidiTrack>()
        val warnings = mutableListOf<String>()
        repeat(trackCount) { trackIndex ->
            require(data.readInt() == 0x4D54726B)
            val chunkLen = data.readInt()
            // A chunk is capped at 8 MiB and must fit in the bytes left, so a bad length fails
            // before the buffer is allocated.
            require(chunkLen in 0..8 * 1024 * 1024 && chunkLen <= data.available())
            val chunk = ByteArray(chunkLen)
            data.readFully(chunk)
            val stream = DataInputStream(ByteArrayInputStream(chunk))
            // Delta times restart with each track, while the tempo and time-signature maps keep
            // gathering across tracks.
            absTick = 0
            var running = 0
            var trackName = "轨道 ${trackIndex + 1}"
            val active = mutableMapOf<Int, Pair<Int, Int>>()
            val events = mutableListOf<ReadMidiEvent>()
            val lyrics = mutableMapOf<Int, String>()
            val chords = mutableMapOf<Int, String>()
            while (stream.available() > 0) {
                val delta = readMidiVlq(stream)
                // The total is checked as a Long before it is added, so absTick cannot overflow
                // Int.
                require(absTick + delta.toLong() <= 100_000_000)
                absTick += delta
                var status = stream.readUnsignedByte()
                var firstData: Int? = null
                // 数据字节沿用上一个通道状态（running status）
                if (status < 0x80) { firstData = status; status = running }
                else if (status < 0xF0) running = status
                when (status) {
                    0xFF -> {
                        val type = stream.readUnsignedByte()
                        val metaLen = readMidiVlq(stream)
                        require(metaLen <= stream.available())
                        val meta = ByteArray(metaLen)
                        stream.readFully(meta)
                        when (type) {
                            0x03 -> trackName = meta.toString(Charsets.UTF_8).take(80)
                            0x05 -> lyrics[readMidiTicks(division, absTick)] = meta.toString(Charsets.UTF_8).take(200)
                            0x06 -> meta.toString(Charsets.UTF_8).takeIf { it.startsWith("CHORD:") }
                                ?.also { chords[readMidiTicks(division, absTick)] = it.removePrefix("CHORD:").take(80) }
                            0x51 -> if (metaLen == 3) {
                                val microsecondsPerQuarter =
                                    ((meta[0].toInt() and 255) shl 16) or
                                        ((meta[1].toInt() and 255) shl 8) or (meta[2].toInt() and 255)
                                require(microsecondsPerQuarter > 0)
                                // For example, 500000 microseconds per quarter gives 60000000 /
                                // 500000 = 120 BPM, and the result is clamped to 20..300.
                                tempoMap[readMidiTicks(division, absTick)] =
                                    (60_000_000 / microsecondsPerQuarter).coerceIn(20, 300)
                            }
                            0x58 -> if (metaLen >= 2) {
                                val power = meta[1].toInt() and 255; require(power in 1..4)
                                val numerator = meta[0].toInt() and 255; require(numerator in 1..12)
                                // The denominator is stored as a power of two, so numerator 6 with
                                // power 3 becomes 6/8.
                                timeSigMap[readMidiTicks(division, absTick)] = (numerator to (1 shl power))
                            }
                        }
                    }
                    0xF0, 0xF7 -> {
                        // Clearing running makes a data byte after a sysex fail the status check
                        // below.
                        running = 0
                        val len = readMidiVlq(stream); require(len <= stream.available()); stream.skipBytes(len)
                    }
                    else -> {
                        // This also rejects a data byte that arrives while no running status is in
                        // effect.
                        require(status in 0x80..0xEF)
                        val first = firstData ?: stream.readUnsignedByte()
                        val command = status and 0xF0
                        val channel = status and 15
                        // Program change and channel pressure carry one data byte; every other
                        // channel message carries two.
                        val second = if (command == 0xC0 || command == 0xD0) 0 else stream.readUnsignedByte()
                        require(first < 128 && second < 128)
                        // Packs channel and pitch into one key, so channel 2 pitch 60 gives 316.
                        val key = channel * 128 + first
                        // Bend value 0/64 is the centred wheel, so only a real bend adds the
                        // warning.
                        if (command == 0xE0 && (first != 0 || second != 64))
                            warnings.add(
                                "MIDI 含弯音轮：保留原始 MIDI，导入编辑谱仅恢复基准音高；" +
                                    "演奏记号请用原生工程或 MusicXML 保存"
                            )
                        when {
                            // A second note-on for the same key replaces the earlier start without
                            // closing it.
                            command == 0x90 && second > 0 -> active[key] = absTick to second
                            // A note-on with velocity 0 counts as note-off, and a note that ends
                            // on its own start tick is dropped.
                            command == 0x80 || (command == 0x90 && second == 0) ->
                                active.remove(key)?.let { (start, velocity) ->
                                    if (absTick > start) events.add(
                                        ReadMidiEvent(
                                            readMidiTicks(division, start), readMidiTicks(division, absTick),
                                            first, channel, velocity
                                        )
                                    )
                                }
                        }
                    }
                }
            }
            // Note-ons that are still open at the end of the track are discarded, not closed.
            if (active.isNotEmpty()) warnings.add("$trackName：未闭合音符已跳过")
            // Tracks without a single finished note produce no project at all.
            if (events.isNotEmpty()) tracks.add(ReadMidiTrack(trackName, events.sortedBy { it.start }, readMidiTicks(division, absTick), lyrics, chords))
        }

        val projects = mutableListOf<Pair<String, ScoreProject>>()
        var lastSignature: Pair<Int, Int>? = null
        // 去掉与前一项相同的拍号
        timeSigMap.toMap().forEach { (k, v) -> if (v == lastSignature) timeSigMap.remove(k) else lastSignature = v }
        for (track in tracks) {
            // 打击乐（通道 9）同起止、同力度的音并为一个事件，其余音高存入 extras；
            // 同一通道内互相重叠的音分到不同声部。
            val voices = mutableListOf<MutableList<ReadMidiEvent>>()
            // Each event goes to the first voice of its own channel whose last note has ended;
            // with A 0–480, B 240–720 and C 480–960, A and C share voice one and B gets voice two.
            val melody = track.events.filter { it.channel != 9 }
            val drums = track.events.filter { it.channel == 9 }
                .groupBy { Triple(it.start, it.end, it.velocity) }
                .map { (_, g) -> g.first().copy(extras = g.drop(1).map { it.pitch }) }
            (melody + drums).sortedBy { it.start }.forEach { event ->
                (voices.firstOrNull { voice ->
                    voice.last().channel == event.channel &&
                        voice.last().end <= event.start
                } ?: mutableListOf<ReadMidiEvent>().also { voices.add(it) }).add(event)
            }
            // The limit counts projects from earlier tracks as well, so the eight-voice cap
            // applies to the whole file.
            if (projects.size + voices.size > 8) throw IllegalArgumentException("曲谱同时旋律超过 8 条，请在源软件拆分后导入")
            voices.forEachIndexed { voiceIndex, events ->
                val initialSignature = timeSigMap[0]!!
                val project = ScoreProject(title = name.substringBeforeLast('.').take(80),
                    beats = initialSignature.first, beatUnit = initialSignature.second,
                    bpm = tempoMap[0]!!,
                    partName = track.name + if (voices.size > 1) " · ${voiceIndex + 1}" else "")
                // Every voice holds a single channel, so its first event decides if it is a drum
                // part.
                val drum = events.first().channel == 9
                if (drum) {
                    project.notation = "节奏谱"
                    project.instrument = "鼓组"
                }
                // Shared mutable counters: position is read here as the current tick, and lastEnd
                // is checked once all events are placed.
                val position = Ref.IntRef(); val lastEnd = Ref.IntRef()
                prepareBar(timeSigMap, position, project, tempoMap)
                // Each note is preceded by a rest covering the gap, so with position 960 and a
                // note from 1440 to 1920 a 480-tick rest comes before the 480-tick note.
                events.forEach { event ->
                    addBarEvent(lastEnd, project, track.chords, position, drum, timeSigMap, tempoMap,
                        null, (event.start - position.element).coerceAtLeast(0))
                    addBarEvent(lastEnd, project, track.chords, position, drum, timeSigMap, tempoMap,
                        event.pitch, (event.end - event.start).coerceAtLeast(1),
                        track.lyrics[event.start].orEmpty(), event.extras,
                        event.velocity)
                }
                // Pads with a rest up to the track's end tick so the last bar reaches the original
                // length.
                addBarEvent(lastEnd, project, track.chords, position, drum, timeSigMap, tempoMap,
                    null, (track.end - position.element).coerceAtLeast(0))
                // 末小节未填满时记录其实际跨度
                if (lastEnd.element in 1 until project.expectedTicks(project.bars.lastIndex))
                    project.bars.last().spanTicks = lastEnd.element
                var consumed = 0
                val barStarts = mutableSetOf(0)
                project.bars.forEachIndexed { barIndex, _ ->
                    consumed += project.expectedTicks(barIndex)
                    barStarts.add(consumed)
                }
                if (project.bars.any { it.spanTicks > 0 })
                    warnings.add(
                        "${track.name}：小节内拍号变化在原时间位置分出短小节；速度变化按原位置保留"
                    )
                // Joins every note's lyric in order to make the editable lyric text.
                project.lyricsDraft = project.allNotes().joinToString("") { it.lyric }
                project.validate()
                projects.add(project.partName to project)
            }
        }
        if (projects.isEmpty()) throw IllegalArgumentException("MIDI 没有可转换的音符")
        warnings.add("MIDI 按原始 PPQ 时值和实际音高转为 C 调；重叠音分配独立声部，歌词按 Lyric 元事件恢复，和弦按 CHORD: Marker 约定恢复。反复已展开，其他软件的和弦专有事件需核对。")
        /**
         * The pitch-bend warning may have been added once per event, so duplicates are removed
         * here.
         */
        return ImportedScore(name, projects, warnings = warnings.distinct())
    }


    // Scales a tick count from the file's division to 480 ticks per quarter note.
    private fun readMidiTicks(division: Int, value: Int): Int = (value * 480L / division).toInt()

    // Reads a MIDI variable-length quantity of at most four bytes.
    private fun readMidiVlq(stream: DataInputStream): Int {
        var value = 0
        repeat(4) {
            val byte = stream.readUnsignedByte()
            // Seven payload bits are shifted in per byte, so bytes 0x81 0x00 give (1 shl 7) or 0 =
            // 128.
            value = (value shl 7) or (byte and 0x7f)
            if ((byte and 0x80) == 0) return value
        }
        // Reached only when all four bytes have their continuation bit set.
        error("MIDI 时间字段无效")
    }

    // Applies the time signature, tempo and tempo changes in effect at the current absolute tick to the last bar.
    private fun prepareBar(
        signatures: TreeMap<Int, Pair<Int, Int>>,
        absoluteTick: Ref.IntRef,
        project: ScoreProject,
        tempos: TreeMap<Int, Int>
    ) {
        val signature = signatures.floorEntry(absoluteTick.element).value
        val bar = project.bars.last()
        bar.beats = signature.first
        bar.beatUnit = signature.second
        bar.bpm = tempos.floorEntry(absoluteTick.element).value
        val expected = project.expectedTicks(project.bars.lastIndex)
        val next = signatures.higherKey(absoluteTick.element)
        // This shortens the bar when a signature change comes before it would end: with 1920
        // expected ticks and a change 960 ticks ahead, spanTicks becomes 960.
        if (next != null && next - absoluteTick.element < expected) {
            project.bars.last().spanTicks = next - absoluteTick.element
        }
        val target = project.bars.last()
        // Both bounds are exclusive. A change exactly at bar start is already the bar's bpm, and
        // offsets are relative to bar start.
        target.tempoChanges = tempos.subMap(
            absoluteTick.element, false,
            absoluteTick.element + project.expectedTicks(project.bars.lastIndex), false
        ).map { (tick, bpm) -> ScoreTempoChange(tick - absoluteTick.element, bpm) }
    }

    // Appends a note or rest, splitting it across bar lines and tying the pieces together.
    private fun addBarEvent(
        barTick: Ref.IntRef,
        project: ScoreProject,
        chords: Map<Int, String>,
        absoluteTick: Ref.IntRef,
        drum: Boolean,
        signatures: TreeMap<Int, Pair<Int, Int>>,
        tempos: TreeMap<Int, Int>,
        pitch: Int?,
        duration: Int,
        lyric: String = "",
        extraDrums: List<Int> = emptyList(),
        velocity: Int = 90
    ) {
        var remaining = duration
        var first = true
        var previous: ScoreNote? = null
        while (remaining > 0) {
            // This expects project.bars to already hold a bar before the first call.
            if (barTick.element == project.expectedTicks(project.bars.lastIndex)) {
                project.bars.add(ScoreBar())
                barTick.element = 0
                prepareBar(signatures, absoluteTick, project, tempos)
            }
            // With 600 ticks remaining and barTick 1680 of 1920, this piece is 240 ticks and the
            // other 360 go to the next bar.
            val length = minOf(remaining, project.expectedTicks(project.bars.lastIndex) - barTick.element)
            val note = ScoreNote(
                if (pitch == null) 0 else 1,
                ticks = length,
                lyric = if (first) lyric else ""
            )
            // The lyric and the chord, looked up at the note's starting tick, attach only to the
            // first piece.
            if (pitch != null && first) {
                note.chord = chords[absoluteTick.element] ?: ""
            }
            if (pitch != null) {
                if (drum) {
                    require((listOf(pitch) + extraDrums).all { it in 35..81 }) {
                        "鼓音高超出 GM 打击乐范围 35–81"
                    }
                    note.drums = (listOf(pitch) + extraDrums).distinct().toMutableList()
                } else {
                    ScoreEditing.setPitch(note, pitch, "C")
                }
                note.velocity = velocity
            }
            project.bars.last().notes.add(note)
            // Only pitched, non-drum pieces are tied to the piece before them. Rests and drum hits
            // are split without links.
            if (previous != null && pitch != null && !drum) {
                project.links.add(ScoreLink(previous.id, note.id, "tie"))
            }
            barTick.element += length
            absoluteTick.element += length
            remaining -= length
            // Throws IllegalArgumentException once the project grows past 1000 bars.
            require(project.bars.size <= 1000)
            first = false
            previous = note
        }
    }

    /**
     * Per-slice pixel budget for the long image, divided by options.imageWidth to give the slice
     * height in layout units: 3,042,000 / 1080 ≈ 2816.7, so a wider image gets shorter slices.
     */
    private const val MAX_SPLIT_PIXELS = 3_042_000f
    // ==========================================================================
    // 导出：页面设置、分页、PNG/ZIP、PDF、WAV、MIDI、MusicXML、JSON
    // ==========================================================================
    fun export(
        context:Context,
        project:ScoreProject,
        format:String,
        lyrics:Boolean,
        chords:Boolean,
        numbers:Boolean,
        options:ScoreExportOptions,
        progress:(Int,String)->Unit
    ):ScoreExport{
        progress(0,"校验曲谱")
        project.validate()
        // These require calls throw IllegalArgumentException before anything is written. Page size
        // and margin are in PDF points, and every bound is inclusive.
        require(options.pageWidth in 300..1500 && options.pageHeight in 300..1500 && options.margin in 10..80) { "页面宽高须在 300–1500 pt，页边距须在 10–80 pt" }
        require(options.imageWidth in 720..2160 && options.copyright.length <= 160) { "长图宽度须在 720–2160 px，版权说明不超过 160 字" }
        // Because lastBar is at least firstBar, the range count lastBar - firstBar + 1 used below
        // is never less than 1.
        require(options.firstBar >= 0 && options.lastBar >= options.firstBar) { "小节范围无效：须从第 1 小节起，起始小节不晚于结束小节" }
        val p = project.snapshot().also { item ->
            if (format in listOf("PDF", "长图")) {
                // Header text is cleared only for the two drawn formats. MusicXML, MIDI, WAV and
                // JSON keep the title and authors whatever the options say.
                if (!options.title) { item.title = ""; item.subtitle = "" }
                if (!options.authors) { item.lyricist = ""; item.composer = ""; item.arranger = "" }
            }
            item.showAllParts = options.allParts && options.fullScore
            if (!options.allParts) item.otherParts.clear()
            // The clef in force at firstBar is used, so a range that starts mid-piece opens with
            // the right clef.
            item.clef = project.parts().first().clefAt(options.firstBar)
            item.bars = project.bars.drop(options.firstBar).take(options.lastBar - options.firstBar + 1).deepCopy()
            if (options.allParts) {
                // Other parts are trimmed the same way, and any part with no bars in the range is
                // dropped.
                item.otherParts = project.otherParts.map { part ->
                    part.copy(
                        clef = part.clefAt(options.firstBar),
                        bars = part.bars.drop(options.firstBar).take(options.lastBar - options.firstBar + 1).deepCopy()
                    )
                }.filter { it.bars.isNotEmpty() }.toMutableList()
            }
            val notesPresent = item.parts().any { it.bars.any { bar -> bar.notes.isNotEmpty() } }
            // Fails when no part has a note in the range, even if bars exist.
            require(notesPresent) { "导出范围没有音符" }
            // When the notes sit only in other parts, the main part gets one empty bar so it is
            // never barless.
            if (item.bars.isEmpty()) item.bars.add(ScoreBar())
            item.bpm = project.tempoAt(options.firstBar)
            val notes = item.parts().flatMap { part -> part.bars.flatMap { it.notes } }
            val noteIds = notes.map { it.id }.toSet()
            ScoreAdvancedRhythm.requireComplete(notes)
            // 歌词词元只保留导出范围内仍存在的音符
            item.parts().forEach { part ->
                part.lyricLines?.forEach { line ->
                    line.tokens.forEach { token -> token.noteIds.removeAll { id -> id !in noteIds } }
                }
            }
            // Links survive only when both ends are still in the range.
            item.links.removeAll { isDangling(noteIds, it) }
            notes.forEach {
                if (!lyrics) { it.lyric = ""; it.verses.clear() }
                if (!chords) { it.chord = ""; it.chordSymbol = null }
            }
            if (!lyrics) {
                item.links.removeAll { isLyric(it) }
                // Project-level lyric state is cleared for the main part and every other part, not
                // just the per-note text.
                item.lyricLines = null; item.lyricsDraft = ""; item.lyricDrafts.clear(); item.pendingLyrics.clear()
                item.otherParts.forEach { other ->
                    other.lyricLines = null; other.lyricsDraft = ""; other.lyricDrafts.clear(); other.pendingLyrics.clear()
                }
            }
        }
        // The layout is computed at most once, only when PDF or long-image output asks for it, and
        // both exportSlices and renderPdf read the same result.
        val layoutProject = lazy { scenesOf(p) }
        progress(10,"计算分页")
        // Slices are cut before the extension is chosen, because their count decides between png
        // and zip.
        val imageSlices = if (format == "长图") exportSlices(layoutProject, MAX_SPLIT_PIXELS / options.imageWidth) else emptyList()
        val extension = when (format) {
            "PDF" -> "pdf"; "MusicXML" -> "musicxml"; "MIDI" -> "mid"; "WAV" -> "wav"
            "长图" -> if (imageSlices.size > 1) "zip" else "png"; "工程 JSON" -> "json"
            else -> error("导出格式无效")
        }
        val folder = File(context.filesDir, "score_exports").apply { mkdirs() }
        // The name comes from the caller's project, so it keeps the title even when options.title
        // clears it in the snapshot. Anything other than a letter, digit, underscore or hyphen
        // becomes "_", so "My Song!" gives "My_Song_".
        val name = project.title.replace(Regex("[^\\p{L}\\p{N}_-]"), "_").take(60)
        val file = File(folder, "${name}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}.$extension")
        fun renderPdf(): Int {
            val doc = PdfDocument()
            try {
                val layouts = layoutProject.value
                val firstLayout = layouts.first()
                // For each layout, segments are grouped by system, and the tallest system's
                // top-to-bottom span is taken, or 0 when there are none.
                val segmentHeight = { layout: Pair<ScoreProject, ScorePainter.Scene> ->
                    layout.second.segments.groupBy { it.system }.values
                        .maxOfOrNull { rows -> rows.maxOf { it.bounds.bottom } - rows.minOf { it.bounds.top } } ?: 0f
                }
                val referenceHeight = segmentHeight(firstLayout) + ScoreLayout.header(firstLayout.first)
                // measuredHeight is the tallest system plus its header across all layouts. This
                // keeps the tallest row on one page.
                val measuredHeight = layouts.drop(1).fold(referenceHeight) { acc, layout ->
                    maxOf(acc, segmentHeight(layout) + ScoreLayout.header(layout.first))
                }
                // The bottom 16 points are kept for the footer line.
                val contentHeight = (options.pageHeight - options.margin * 2 - 16).toFloat()
                val contentWidth = (options.pageWidth - options.margin * 2).toFloat()
                // 乐谱按 390 的设计宽度排版，再缩放到页面内容区
                val drawWidth = minOf(contentWidth, contentHeight * 390f / measuredHeight)
                require(drawWidth >= 120f) { "单行内容过密，缩放后无法阅读，请减少文字或拆分总谱" }
                val scale = drawWidth / 390f
                // designHeight is the page content height in layout units, so each slice fills
                // exactly one page.
                val designHeight = contentHeight / scale
                val slices = exportSlices(layoutProject, designHeight)
                slices.forEachIndexed { index, slice ->
                    progress(15 + index * 80 / slices.size, "生成第 ${index + 1} / ${slices.size} 页")
                    // An interrupted thread throws IllegalStateException here. The finally block
                    // closes the document, and the outer catch deletes the file.
                    check(!Thread.currentThread().isInterrupted)
                    val page = doc.startPage(
                        PdfDocument.PageInfo.Builder(options.pageWidth, options.pageHeight, index + 1).create()
                    )
                    val canvas = page.canvas
                    canvas.save()
                    canvas.clipRect(
                        options.margin,
                        options.margin,
                        options.pageWidth - options.margin,
                        options.pageHeight - options.margin - 16
                    )
                    // Shifts the canvas so that the layout row at slice.start lands on the top
                    // margin.
                    canvas.translate(options.margin.toFloat(), options.margin - slice.start * scale)
                    // The second clip is in translated coordinates and bounds the drawing to this
                    // slice's band, so rows of neighbouring slices do not show.
                    canvas.clipRect(0f, slice.start * scale, drawWidth, slice.end * scale)
                    ScorePainter.draw(
                        canvas, slice.p, drawWidth, numbers, options.firstBar,
                        measuredScene = slice.scene,
                        viewport = RectF(0f, slice.start, 390f, slice.end),
                        exportOptions = options.copy(lastBar = -1)
                    )
                    // Restore drops both clips and the translation, so the footer draws in plain
                    // page coordinates.
                    canvas.restore()
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        textSize = 9f; color = Color.DKGRAY
                    }
                    if (options.pageNumbers) {
                        val footerWidth = (options.pageWidth - options.margin * 2) * if (options.copyright.isBlank()) 1f else .38f
                        val pageLabel = " · ${index + 1} / ${slices.size}"
                        // The page label is never cut. Only the part name is ellipsized into
                        // whatever width is left, which can be zero.
                        val leftLimit = (footerWidth - paint.measureText(pageLabel)).coerceAtLeast(0f)
                        val title = TextUtils.ellipsize(slice.p.partName, TextPaint(paint), leftLimit, TextUtils.TruncateAt.END)
                        canvas.drawText("$title$pageLabel", options.margin.toFloat(), (options.pageHeight - options.margin).toFloat(), paint)
                    }
                    if (options.copyright.isNotBlank()) {
                        paint.textSize = 7f; paint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(
                            TextUtils.ellipsize(options.copyright, TextPaint(paint), (options.pageWidth-options.margin*2)*.60f, TextUtils.TruncateAt.END).toString(),
                            (options.pageWidth - options.margin).toFloat(), (options.pageHeight - options.margin).toFloat(), paint
                        )
                    }
                    doc.finishPage(page)
                }
                // The document is written only after every page is finished.
                file.outputStream().use { doc.writeTo(it) }
                return slices.size
            } finally { doc.close() }
        }
        try {
            // pages holds the PDF page count or the slice count, and 0 for audio and data formats.
            val pages = when (format) {
                "PDF" -> renderPdf()
                "MusicXML" -> { file.writeText(musicXml(p)); 0 }
                "MIDI" -> { file.writeBytes(midi(p)); 0 }
                "WAV" -> { ScoreAudio.render(p, file, context = context) { value -> progress((15 + value * .80f).toInt(), "合成音频") }; 0 }
                "长图" -> {
                    // A single slice is written as a plain PNG. Several slices become ZIP entries
                    // score_part_1.png, score_part_2.png and so on.
                    if (imageSlices.size == 1) file.outputStream().use { exportWrite(options, numbers, imageSlices.first(), it) } else {
                        ZipOutputStream(file.outputStream()).use { zip ->
                            imageSlices.forEachIndexed { index, slice ->
                                progress(15 + index * 80 / imageSlices.size, "生成分片 ${index + 1} / ${imageSlices.size}")
                                zip.putNextEntry(ZipEntry("score_part_${index + 1}.png"))
                                // Each entry is closed before the next is opened, as
                                // ZipOutputStream requires.
                                exportWrite(options, numbers, slice, zip); zip.closeEntry()
                            }
                        }
                    }
                    imageSlices.size
                }
                "工程 JSON" -> {
                    // 工程包不内嵌原始参考图和来源名
                    val gson = Gson()
                    // Clearing these on the snapshot affects only the JSON output, since no other
                    // format runs on this path.
                    p.referenceImage = ""
                    p.sourceName = ""
                    file.writeText(gson.toJson(p))
                    0
                }
                else -> 0
            }
            progress(100, "完成")
            // The else branch covers "musicxml", the only extension left.
            val mime = when (extension) {
                "pdf" -> "application/pdf"; "zip" -> "application/zip"; "wav" -> "audio/wav"
                "png" -> "image/png"; "json" -> "application/json"; "mid" -> "audio/midi"
                else -> "application/vnd.recordare.musicxml+xml"
            }
            return ScoreExport(file, mime, pages)
        } catch (error: Exception) {
            // The partial file is removed, and the same exception propagates unchanged.
            file.delete(); throw error
        }
    }


    // Export helpers: building per-part projects and their scenes, cutting scenes into page slices,
    // writing a slice as a PNG image, and producing a content URI for an exported file.

    /**
     * A vertical band of one scene, in layout units from start to end, paired with the project it
     * belongs to.
     */
    private class Slice(
        val p: ScoreProject,
        val scene: ScorePainter.Scene,
        val start: Float,
        val end: Float
    )

    fun uri(context: Context, file: File): Uri {
        /**
         * FileProvider throws IllegalArgumentException when the file lies outside the paths
         * configured for this authority.
         */
        return FileProvider.getUriForFile(context, context.packageName + ".score.files", file)
    }

    // True when the link does not have both of its ends in the given set.
    private fun isDangling(ids: Set<Any?>, link: ScoreLink): Boolean =
        !ids.contains(link.start) || !ids.contains(link.end)

    private fun isLyric(link: ScoreLink): Boolean = link.kind == "lyric"

    // Maps audio synthesis progress into the 15..95 range of the overall export progress.
    private fun reportAudio(progress: (Int, String) -> Unit, percent: Int) {
        // Integer arithmetic: percent=50 gives 50*80/100+15 = 55, and percent=100 gives 95.
        progress(percent * 80 / 100 + 15, "合成音频 $percent%")
    }

    /**
     * Reading value forces the lazy list, so scenes are built on first use and shared by later
     * callers.
     */
    private fun pairsOf(
        scenes: kotlin.Lazy<List<Pair<ScoreProject, ScorePainter.Scene>>>
    ): List<Pair<ScoreProject, ScorePainter.Scene>> = scenes.value

    private fun exportSlices(
        scenes: kotlin.Lazy<List<Pair<ScoreProject, ScorePainter.Scene>>>,
        sliceHeight: Float
    ): List<Slice> {
        // Slices are produced part by part in order, and every slice refers to the project and
        // scene of its own part.
        return pairsOf(scenes).flatMap { (p, scene) ->
            require(ScoreLayout.header(p) <= sliceHeight) {
                "标题或备注过长，无法完整排入当前页面，请缩短文本或改用 PDF"
            }
            // Sorting by system key keeps rows top to bottom, so y only moves downward.
            val rows = scene.segments.groupBy { it.system }.toSortedMap()
            val out = mutableListOf<Slice>()
            var y = 0f
            rows.forEach { (_, row) ->
                val t = row.minOf { it.bounds.top }
                val b = row.maxOf { it.bounds.bottom }
                // A single row taller than a page (with 0.1 units of slack) can never be placed,
                // so export fails instead of cutting the row.
                require(b - t <= 0.1f + sliceHeight) {
                    "单个谱行过高，无法完整导出，请缩短歌词/文本、减少同屏声部或改用 PDF"
                }
                // A new slice starts at a row's top when that row would overrun the current page.
                // With sliceHeight=100 and rows 0–40, 45–90 and 95–150, the third row closes slice
                // 0..95 and the next slice starts at 95.
                if (b - y > sliceHeight && t > y) {
                    out += Slice(p, scene, y, t)
                    y = t
                }
            }
            // The remaining content becomes the final slice, capped at one page and at the scene
            // height.
            out += Slice(p, scene, y, min(scene.height, y + sliceHeight))
            out
        }
    }

    private fun exportWrite(options: ScoreExportOptions, numbers: Boolean, slice: Slice, stream: OutputStream) {
        // An interrupted export thread stops here with an exception before any bitmap is
        // allocated.
        check(!Thread.currentThread().isInterrupted)
        // Layout coordinates are 390 units wide; scale them to the requested image width.
        val outH = ceil((slice.end - slice.start) * options.imageWidth / 390.0).toInt().coerceAtLeast(1)
        require(outH <= 8000) { "长图分片超出限制，请改用 PDF" }
        val bitmap = Bitmap.createBitmap(options.imageWidth, outH, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.save()
            // Shifting up by the slice start maps the slice top to pixel row 0, while the clip is
            // given in layout units.
            canvas.translate(0f, -slice.start * options.imageWidth / 390f)
            ScorePainter.draw(
                canvas,
                slice.p,
                options.imageWidth.toFloat(),
                numbers,
                options.firstBar,
                measuredScene = slice.scene,
                viewport = RectF(0f, slice.start, 390f, slice.end),
                exportOptions = options
            )
            canvas.restore()
            // The note is drawn after restore, in plain bitmap pixels: right-aligned at 96% of the
            // width, with its baseline 8px above the bottom, and cut to 90% of the width.
            if (options.copyright.isNotBlank()) {
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = options.imageWidth / 70f
                    color = 0xFF444444.toInt()
                    textAlign = Paint.Align.RIGHT
                }
                val text = TextUtils.ellipsize(
                    options.copyright,
                    paint,
                    options.imageWidth * 0.9f,
                    TextUtils.TruncateAt.END
                ).toString()
                canvas.drawText(text, options.imageWidth * 0.96f, outH - 8f, paint)
            }
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
        } finally {
            // The bitmap is recycled even when drawing or compression throws.
            bitmap.recycle()
        }
    }

    private fun scenesOf(project: ScoreProject): List<Pair<ScoreProject, ScorePainter.Scene>> {
        return buildList {
            // When not all parts are shown, each part becomes its own single-part copy with the
            // part list emptied, so the painter sees only that part.
            val projects = if (project.showAllParts) listOf(project) else project.parts().map { part ->
                project.copy(
                    otherParts = mutableListOf(),
                    partName = part.name,
                    instrument = part.instrument,
                    bars = part.bars,
                    notation = part.notation,
                    showAllParts = false,
                    clef = part.clef,
                    tuning = part.tuning,
                    capo = part.capo
                )
            }
            for (p in projects) {
                add(p to ScorePainter.scene(p))
            }
        }
    }

}
