/*
 * Converts chord text such as "G7(b9,#11)" or "C/E" into a ScoreChord and reads and writes that
 * chord as a MusicXML harmony element. A ScoreNote carries both the display string chord and the
 * parsed chordSymbol. set writes both together, and transpose rewrites both together. symbol
 * trusts the cached chordSymbol only while its label still equals chord; otherwise it reparses the
 * text. Because of that check, every reader and the XML writer follow the visible text.
 */
package com.lanrania.module_custom.ui.score

import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * 和弦解析/写入/移调 + MusicXML <harmony> 读取与生成。
 */
internal object ScoreChords {
    /**
     * Keys are MusicXML kind names and values are the typed suffixes. parse looks these up by
     * value, so the values must stay unique. The empty suffix means major.
     */
    val suffixes = linkedMapOf("major" to "", "minor" to "m", "dominant" to "7", "major-seventh" to "maj7", "minor-seventh" to "m7", "diminished" to "dim", "augmented" to "aug", "half-diminished" to "m7b5", "diminished-seventh" to "dim7", "major-sixth" to "6", "minor-sixth" to "m6", "major-ninth" to "maj9", "dominant-ninth" to "9", "minor-ninth" to "m9", "dominant-11th" to "11", "dominant-13th" to "13", "minor-11th" to "m11", "minor-13th" to "m13", "suspended-second" to "sus2", "suspended-fourth" to "sus4", "power" to "5")
    fun accidental(n: Int) = if (n >= 0) "#".repeat(n) else "b".repeat(-n)
    private fun alter(s: String) = s.count { it == '#' } - s.count { it == 'b' }
    fun parse(text: String): ScoreChord {
        val s = text.trim().replace("\u266F", "#").replace("\u266D", "b")
        // Groups are root letter, up to two accidentals, suffix, a parenthesised degree list, and
        // a slash bass. For "Bbm7/F", the root accidentals group greedily takes "b", which leaves
        // the suffix as "m7".
        val m = Regex("^([A-G])([#b]{0,2})([^/()]*)?(?:\\(([^)]*)\\))?(?:/([A-G])([#b]{0,2}))?$").matchEntire(s) ?: error("和弦示例：Cmaj7、Dm9、G7(b9,#11)、C/E")
        val root = m.groupValues[1]; val rootAccidentals = m.groupValues[2]; val suffix = m.groupValues[3]; val degrees = m.groupValues[4]; val bass = m.groupValues[5]; val bassAccidentals = m.groupValues[6]
        // The suffix must equal a table value exactly. Extras like add9 written outside the
        // parentheses fail here.
        val kind = suffixes.entries.firstOrNull { it.value == suffix }?.key ?: error("不支持的和弦性质：$suffix；扩展音请用括号填写")
        val parsed = if (degrees.isBlank()) emptyList() else degrees.split(',').map { part ->
            val d = Regex("(add|no)?([#b]{0,2})([1-9]|1[0-3])").matchEntire(part.trim()) ?: error("扩展音示例：add9、b9、#11、no3")
            ChordDegree(
                d.groupValues[3].toInt(),
                alter(d.groupValues[2]),
                when {
                    d.groupValues[1] == "no" -> "subtract"
                    d.groupValues[1] == "add" || d.groupValues[2].isBlank() -> "add"
                    else -> "alter"
                },
            )
        }
        return ScoreChord(root, alter(rootAccidentals), kind, bass, alter(bassAccidentals), parsed).also { it.validate() }
    }
    /**
     * parse runs before any assignment, so invalid text throws and leaves the note unchanged.
     */
    fun set(note: ScoreNote, text: String) { if (text.isBlank()) { note.chord = ""; note.chordSymbol = null; return }; val chord = parse(text); note.chordSymbol = chord; note.chord = chord.label() }
    fun symbol(n: ScoreNote) = n.chordSymbol?.takeIf { it.label() == n.chord } ?: runCatching { parse(n.chord) }.getOrNull()
    fun transpose(n: ScoreNote, semitones: Int) {
        // A chord whose text cannot be parsed is left as it is.
        val old = symbol(n) ?: return
        var (root, rootAlter) = transposePitch(semitones, old.root, old.alter)
        val (bass, bassAlter) = if (old.bass.isBlank()) "" to 0 else transposePitch(semitones, old.bass, old.bassAlter)
        n.chordSymbol = old.copy(root = root, alter = rootAlter, bass = bass, bassAlter = bassAlter); n.chord = n.chordSymbol!!.label()
    }
    // 移调结果统一用升号拼写
    private fun transposePitch(semitones: Int, step: String, alter: Int): Pair<String, Int> {
        // Every pitch is re-spelled from its semitone value using natural or sharp names only.
        val names = listOf("C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B"); val stepSemitones = mapOf("C" to 0, "D" to 2, "E" to 4, "F" to 5, "G" to 7, "A" to 9, "B" to 11); val sharp = listOf(1, 3, 6, 8, 10)
        // floorMod keeps negative sums in 0..11. Bb up 2 gives 11-1+2=12, which becomes C with
        // alter 0. A up 1 gives 10, which becomes A with alter 1. C down 1 gives -1, which becomes
        // B.
        val value = stepSemitones.getValue(step) + alter + semitones; val pitchClass = Math.floorMod(value, 12); return names[pitchClass] to if (pitchClass in sharp) 1 else 0
    }
    /**
     * This returns the trimmed text of the first descendant with that tag, or "" when there is
     * none.
     */
    private fun value(e: Element, name: String) = e.getElementsByTagName(name).item(0)?.textContent?.trim().orEmpty()
    fun fromXml(e: Element): ScoreChord {
        val nodes = e.getElementsByTagName("degree")
        // A missing root-alter, bass-alter or degree-alter becomes 0. A non-numeric degree-value
        // throws. The kind element's text attribute is carried along as the last argument.
        return ScoreChord(value(e, "root-step"), value(e, "root-alter").toIntOrNull() ?: 0, value(e, "kind"), value(e, "bass-step"), value(e, "bass-alter").toIntOrNull() ?: 0, List(nodes.length) { index -> (nodes.item(index) as Element).let { ChordDegree(value(it, "degree-value").toInt(), value(it, "degree-alter").toIntOrNull() ?: 0, value(it, "degree-type")) } }, (e.getElementsByTagName("kind").item(0) as? Element)?.getAttribute("text").orEmpty()).also { it.validate() }
    }
    fun xml(n: ScoreNote): String {
        // When the text does not parse, it is written as a plain words direction instead of a
        // harmony element.
        val c = symbol(n) ?: return "<direction><direction-type><words>${escape(n.chord)}</words></direction-type></direction>"
        return buildString {
            // Kinds missing from suffixes fall back to the text read in by fromXml.
            append("<harmony><root><root-step>${c.root}</root-step><root-alter>${c.alter}</root-alter></root><kind text=\"${escape(suffixes[c.kind] ?: c.original)}\">${c.kind}</kind>")
            if (c.bass.isNotBlank()) append("<bass><bass-step>${c.bass}</bass-step><bass-alter>${c.bassAlter}</bass-alter></bass>")
            c.degrees.forEach { append("<degree><degree-value>${it.value}</degree-value><degree-alter>${it.alter}</degree-alter><degree-type>${it.type}</degree-type></degree>") }
            append("</harmony>")
        }
    }
    /**
     * & is replaced first, so the entities added afterwards are not escaped a second time.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
}
