/*
 * Converts grace-note groups between MusicXML note elements and ScoreNote.graces. attach parses a
 * queue of grace elements at one position, rejects anything outside a narrow subset and appends
 * the result to the main note. readNatural sets the explicit-natural flag for graces and ordinary
 * notes alike. write emits the reverse markup with a marker that readNatural recognises. sanitize
 * drops grace groups that fail validation once a project is assembled.
 */
package com.lanrania.module_custom.ui.score

import kotlin.math.abs
import org.w3c.dom.Element

/** 导入 <grace> 闭合子集、导出 steal-time、读显式还原号与写回 guard。 */
object ScoreGraceXml {
    /**
     * Matches descendants at any depth; value takes the first match's text, or an empty string
     * when none exists.
     */
    private fun nodes(e: Element, tag: String): List<Element> {
        val values = e.getElementsByTagName(tag); return (0 until values.length).map { values.item(it) as Element }
    }
    private fun value(e: Element, tag: String) = nodes(e, tag).firstOrNull()?.textContent ?: ""

    fun readNatural(n: ScoreNote, e: Element, key: String, warnings: MutableList<String>, label: String) {
        val natural = value(e, "accidental") == "natural"
        // 导出时写入的显式还原号标记
        val notated = nodes(e, "other-notation").any { it.textContent == "SSM-EXPLICIT-NATURAL" }
        // Warns only when a natural sign is written but the spelled pitch still has an alteration;
        // the pitch from the file wins.
        if (natural && n.degree > 0 && ScoreSpelling.pitch(n.midi(key), key, n).alter != 0)
            warnings += "$label：还原号与音高冲突，按 pitch 实际音高导入"
        // Degree 0 never keeps the flag. Otherwise the exported marker alone is enough, while a
        // bare natural sign counts only if the spelling has no alteration.
        n.explicitNatural = n.degree > 0 && (notated || (natural && ScoreSpelling.pitch(n.midi(key), key, n).alter == 0))
    }

    fun attach(n: ScoreNote, queue: List<Pair<Int, Element>>, at: Int, key: String, warnings: MutableList<String>, label: String, after: Boolean = false) {
        // Any failed require or parse error drops the whole queue with one warning. n.graces stays
        // unchanged because graces are appended only after every check passes.
        try {
            require(queue.size in 1..128)
            require(queue.all { it.first == at })
            val graces = mutableListOf<ScoreGrace>()
            queue.forEach { (_, element) ->
                val g = nodes(element, "grace").single()
                val base = ScoreXmlNotation.types[value(element, "type")]
                // Only base durations 60, 120 or 240 are accepted, with a plain step letter.
                require(base in listOf(60, 120, 240) && value(element, "step") in listOf("C", "D", "E", "F", "G", "A", "B"))
                listOf("rest", "unpitched", "dot", "tie", "slur", "time-modification", "ornaments", "lyric").forEach { require(nodes(element, it).isEmpty()) }
                require(!g.hasAttribute("make-time"))
                val alter = value(element, "alter").ifBlank { "0" }.toInt()
                require(alter in -2..2)
                // The step letter maps to degree 1..7 and the octave is stored relative to 4, so
                // E5 gives degree 3, octave 1.
                val probe = ScoreNote(listOf("C", "D", "E", "F", "G", "A", "B").indexOf(value(element, "step")) + 1, value(element, "octave").toInt() - 4, alter).also { ScoreEditing.setPitch(it, it.midi("C"), key) }
                probe.pitchStep = value(element, "step"); probe.pitchAlter = alter
                readNatural(probe, element, key, warnings, label)
                // A chord element folds its pitch into the previous grace's extraPitches; a chord
                // element first in the queue fails.
                if (nodes(element, "chord").isNotEmpty()) {
                    require(graces.isNotEmpty())
                    val current = graces.removeAt(graces.lastIndex)
                    graces += current.copy(extraPitches = current.extraPitches.orEmpty() + probe.midi(key))
                } else graces += ScoreGrace(probe.degree, probe.octave, probe.alter, base!!,
                    slash = g.getAttribute("slash") == "yes", pitchStep = probe.pitchStep,
                    pitchAlter = probe.pitchAlter, explicitNatural = probe.explicitNatural,
                    after = after.takeIf { value -> value })
            }
            // The cap of 16 also counts graces attached by earlier calls, such as a before group
            // and an after group on the same note.
            require(graces.size + n.graces.size <= 16)
            n.graces += graces
            // Expected steal percentage per element: stolenTicks 120 over 480 ticks with a queue
            // of 2 gives 12.5. An attribute off by more than 0.001 only warns.
            val expected = ScoreGraceNotes.stolenTicks(n) * 100.0 / n.ticks / queue.size
            if (queue.any {
                    val stolen = nodes(it.second, "grace").single().getAttribute(if (after) "steal-time-previous" else "steal-time-following").toDoubleOrNull()
                    stolen == null || abs(stolen - expected) > .001
                })
                warnings += "$label：前倚音按主音前 1/4（上限 120 tick）等分近似试听，请核对演奏效果"
        } catch (e: Throwable) { warnings += "$label：无法转换或跨位置的倚音组未加入（支持前后各位置共 16 组、每组 8 音）；原文件保留" }
    }

    /**
     * A validation failure clears all graces on that note but keeps the note itself.
     */
    fun sanitize(p: ScoreProject, warnings: MutableList<String>) = p.bars.forEachIndexed { i, bar ->
        bar.notes.filter { it.graces.isNotEmpty() }.forEach { n ->
            runCatching { ScoreGraceNotes.validate(n, p.key, p.notation, p.links) }.onFailure { n.graces.clear()
                warnings += "${p.partName} 第 ${i + 1} 小节：倚音与谱表/主音/技法/延音冲突，保留主音，原文件保留" } }
    }

    fun write(n: ScoreNote, key: String, after: Boolean = false): String {
        val out = StringBuilder(); n.graces.filter { (it.after == true) == after }.forEach { g ->
            val slot = ScoreGraceNotes.stolenTicks(n) * 100.0 / n.ticks / n.graces.count { (it.after == true) == after }
            (listOf(g.note().midi(key)) + (g.extraPitches ?: emptyList())).forEachIndexed { i, midi ->
                val pitch = ScoreSpelling.pitch(midi, key, if (i == 0) g.note() else null)
                out.append("<note><grace slash=\"${if (g.slash) "yes" else "no"}\" steal-time-${if (after) "previous" else "following"}=\"$slot\"/>")
                if (i > 0) out.append("<chord/>")
                out.append("<pitch><step>${pitch.step}</step><alter>${pitch.alter}</alter><octave>${pitch.octave}</octave></pitch><voice>1</voice><type>${ScoreXmlNotation.types.entries.first { it.value == g.base }.key}</type>")
                if (g.explicitNatural && pitch.alter == 0) out.append("<accidental>natural</accidental>")
                // The marker is written even when the spelled alter is nonzero, so readNatural
                // restores the flag on reimport.
                if (g.explicitNatural) out.append("<notations><other-notation type=\"single\">SSM-EXPLICIT-NATURAL</other-notation></notations>")
                out.append("</note>")
            }
        }; return out.toString()
    }
}
