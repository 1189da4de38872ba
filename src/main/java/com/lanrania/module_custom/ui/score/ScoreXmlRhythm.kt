/*
 * Rebuilds nested tuplet rhythm for a project's notes from MusicXML note elements keyed by note
 * id. read walks the notes in order, opens groups on tuplet starts (or an implicit group when a
 * time-modification has none), checks each note's ratio against the open groups and closes groups
 * on matching stops. The notes then get layered rhythm specs, the project is reflowed and
 * durations must stay within one tick. Simple single-bar groups become plain tuplets again. Any
 * failure restores the touched notes and adds a warning.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID
import kotlin.math.abs
import org.w3c.dom.Element

object ScoreXmlRhythm {
    /**
     * One tuplet bracket being parsed; the random id links its notes' layers or plain tuplets, and
     * notes keeps members in reading order.
     */
    private data class Group(
        val number: String,
        val id: String = UUID.randomUUID().toString(),
        val actual: Int,
        val normal: Int,
        val notes: MutableList<ScoreNote> = mutableListOf(),
    )

    /**
     * getElementsByTagName matches every descendant in document order, not just direct children.
     */
    private fun Element.nodes(tag: String) = getElementsByTagName(tag).let { list -> List(list.length) { list.item(it) as Element } }

    /**
     * Yields an empty string when the tag is absent, so a following toInt throws into read's
     * failure branch.
     */
    private fun Element.value(tag: String) = nodes(tag).firstOrNull()?.textContent.orEmpty()

    /**
     * Specs wait in pending until all groups close, because each layer's noteCount is known only
     * then.
     */
    fun read(p: ScoreProject, elements: Map<String, Element>, warnings: MutableList<String>) {
        val activeGroups = mutableListOf<Group>()
        val closedGroups = mutableListOf<Group>()
        val pending = linkedMapOf<String, ScoreRhythmSpec>()
        val notes = p.allNotes()
        val noteById = notes.associateBy { it.id }
        val originalTicks = notes.associate { it.id to it.ticks }
        // Existing rhythm extensions survive only if every part validates; otherwise all are
        // dropped and rebuilt from the XML below.
        if (notes.any { it.rhythm != null }) {
            runCatching { p.parts().forEach(ScoreAdvancedRhythm::validate) }.onFailure {
                notes.forEach { it.rhythm = null }
                warnings += "${p.partName}：多连音扩展损坏或分组不完整，改用标准记谱重建；不能重建时保留实际时值"
            }
        }
        runCatching {
            notes.forEach { note ->
                val source = elements[note.id] ?: return@forEach
                if (note.rhythm != null) return@forEach
                val modification = source.nodes("time-modification").firstOrNull()
                val starts = source.nodes("tuplet").filter { it.getAttribute("type") == "start" }
                if (modification == null) {
                    // A plain note while a group is open means an interrupted tuplet, which aborts
                    // the whole rebuild.
                    require(activeGroups.isEmpty()) { "连音中间缺少 time-modification" }
                    return@forEach
                }
                val actual = modification.value("actual-notes").toInt()
                val normal = modification.value("normal-notes").toInt()
                val base = ScoreXmlNotation.types[source.value("type")] ?: error("缺少连音书写时值")
                // Dots are counted among direct child elements only, since nodes would also match
                // nested ones.
                val dots = source.childNodes.let { nodes -> List(nodes.length) { nodes.item(it) }.filterIsInstance<Element>().count { it.tagName == "dot" } }
                starts.forEach { beginGroup(activeGroups, actual, normal, it) }
                if (activeGroups.isEmpty()) beginGroup(activeGroups, actual, normal, null)
                // Example: open groups 3:2 and 5:4 give products 15 and 8, so a time-modification
                // of 15:8 passes since 15*8 equals 8*15.
                require(
                    activeGroups.fold(1) { value, item -> value * item.actual }.toLong() * normal ==
                        activeGroups.fold(1) { value, item -> value * item.normal }.toLong() * actual
                ) { "嵌套连音比例不一致" }
                activeGroups.forEach { it.notes += note }
                pending[note.id] = ScoreRhythmSpec(
                    base = base,
                    dots = dots,
                    layers = activeGroups.map { ScoreRatio(it.id, it.actual, it.normal) },
                )
                val stops = source.nodes("tuplet").filter { it.getAttribute("type") == "stop" }.map { it.getAttribute("number").ifBlank { "1" } }
                // An implicit group closes once it holds actual notes, e.g. three for 3:2;
                // explicit groups close only on stop numbers.
                if (activeGroups.singleOrNull()?.number == "implicit" && activeGroups.single().notes.size == activeGroups.single().actual) {
                    closedGroups += activeGroups.removeAt(0)
                } else {
                    // Stops pop groups from the innermost outward; a stop naming a group still
                    // open beneath means crossing brackets.
                    while (activeGroups.isNotEmpty() && activeGroups.last().number in stops) closedGroups += activeGroups.removeAt(activeGroups.lastIndex)
                    require(stops.none { number -> activeGroups.any { it.number == number } }) { "连音组交叉结束" }
                }
            }
            require(activeGroups.isEmpty()) { "连音组未闭合" }
            val byGroup = closedGroups.associateBy { it.id }
            pending.forEach { (id, spec) ->
                val note = noteById.getValue(id)
                // Each layer's index and count come from its closed group's complete note
                // list.
                note.rhythm = spec.copy(layers = spec.layers.map {
                    val group = byGroup.getValue(it.group)
                    it.copy(index = group.notes.indexOf(note), count = group.notes.size)
                })
                note.tuplet = null
            }
            ScoreAdvancedRhythm.reflow(p)
            // After reflow each note may differ by at most one tick from the duration read from
            // the file.
            require(notes.all { abs(it.ticks - originalTicks.getValue(it.id)) <= 1 }) { "连音书写与实际时值不符" }
            // Groups that fit a standard tuplet within one bar are stored as plain tuplets again
            for (group in closedGroups) {
                val spec = group.notes.first().rhythm!!
                if (
                    group.notes.size == group.actual &&
                    ScoreTuplets.ratios[group.actual] == group.normal &&
                    group.notes.all { it.rhythm?.layers?.size == 1 && it.rhythm?.base == spec.base && it.rhythm?.dots == spec.dots } &&
                    p.bars.any { bar -> bar.notes.containsAll(group.notes) }
                ) group.notes.forEachIndexed { index, note ->
                    note.tuplet = ScoreTuplet(group.id, group.actual, group.normal, spec.base, spec.dots, index)
                    note.ticks = note.tuplet!!.ticks()
                    note.rhythm = null
                }
            }
            p.validate()
        }.onFailure {
            // Only notes that reached pending are reset, including any already turned back into
            // plain tuplets.
            pending.keys.forEach { id ->
                noteById[id]?.apply {
                    rhythm = null
                    tuplet = null
                    ticks = originalTicks.getValue(id)
                }
            }
            // No warning is added when the failure came before any tuplet data was touched.
            if (pending.isNotEmpty() || activeGroups.isNotEmpty()) {
                warnings += "${p.partName}：多连音比例或分组无效（${it.message}）；不能安全重建的连音保留实际时值和原文件"
            }
        }
    }

    /**
     * The new group's own ratio is the cumulative time-modification divided by the ratios already
     * open, unless tuplet-actual and tuplet-normal supply it. Example: inside 3:2, a 15:8
     * modification gives 2*15 = 30 and 3*8 = 24; 30 is out of range, so dividing by gcd 6 yields
     * 5:4.
     */
    private fun beginGroup(groups: MutableList<Group>, actual: Int, normal: Int, start: Element?) {
        fun gcd(left: Int, right: Int): Int = if (right == 0) left else gcd(right, left % right)
        val currentActual = groups.fold(1) { value, item -> value * item.actual }
        val currentNormal = groups.fold(1) { value, item -> value * item.normal }
        val actualTotal = start?.nodes("tuplet-actual")?.firstOrNull()?.value("tuplet-number")?.toIntOrNull() ?: currentNormal * actual
        val normalTotal = start?.nodes("tuplet-normal")?.firstOrNull()?.value("tuplet-number")?.toIntOrNull() ?: currentActual * normal
        // Totals already in range stay unreduced, so 6:4 remains 6:4.
        val divider = if (actualTotal in 2..16 && normalTotal in 1..16) 1 else gcd(actualTotal, normalTotal)
        val simplifiedActual = actualTotal / divider
        val simplifiedNormal = normalTotal / divider
        // At most four groups may be nested at once.
        require(simplifiedActual in 2..16 && simplifiedNormal in 1..16 && groups.size < 4)
        // A start without a number counts as bracket 1; groups opened without a start element are
        // named implicit.
        val number = start?.getAttribute("number")?.ifBlank { "1" } ?: "implicit"
        require(groups.none { it.number == number }) { "连音编号重复打开" }
        groups += Group(number, actual = simplifiedActual, normal = simplifiedNormal)
    }
}
