/*
 * Converts tuplet, extended-rhythm and ornament data between MusicXML note elements and ScoreNote
 * fields, in both directions. read fills a note from its element before the note is added to its
 * bar, because tuplet grouping looks at the bar's current last note. sanitize and
 * sanitizeOrnaments then remove conversions that the bar or the project cannot support.
 * timeModification and notations write matching XML fragments on export, using the same marker
 * prefixes that read looks for. Problems are added as label-prefixed strings to the caller's
 * warnings list instead of being thrown.
 */
package com.lanrania.module_custom.ui.score

import android.util.Base64
import com.google.gson.Gson
import org.w3c.dom.Element
import java.util.UUID

object ScoreXmlNotation {
    /**
     * Maps note type names to tick durations with a quarter note at 480, and each smaller type is
     * half the next larger one, so an eighth is 240. timeModification looks up a name in reverse,
     * by its value.
     */
    val types = mapOf("32nd" to 60, "16th" to 120, "eighth" to 240, "quarter" to 480, "half" to 960, "whole" to 1920)

    fun read(n: ScoreNote, e: Element, bar: ScoreBar, warnings: MutableList<String>, label: String) {
        // Advanced rhythm stored as Base64-encoded JSON in an other-notation element
        val advanced = e.getElementsByTagName("other-notation").toList()
            .firstOrNull { it.textContent.startsWith("SSM-RHYTHM:") }
        // A payload over 8192 characters, bad Base64 or bad JSON all end in onFailure, which adds
        // a warning.
        if (advanced != null) runCatching {
            val json = advanced.textContent.substringAfter(':').also { require(it.length <= 8192) }
            n.rhythm = Gson().fromJson(String(Base64.decode(json, 0), Charsets.UTF_8), ScoreRhythmSpec::class.java)
        }.onFailure { warnings += "${label}：多连音扩展损坏，保留实际时值" }
        // Plain tuplet, continuing the previous note's group when it fits
        e.children("time-modification").firstOrNull()?.takeIf { n.rhythm == null }?.let {
            val actual = it.children("actual-notes").firstOrNull()?.textContent?.toIntOrNull()
            val normal = it.children("normal-notes").firstOrNull()?.textContent?.toIntOrNull()
            val base = e.children("type").firstOrNull()?.textContent?.let(types::get)
            val dots = e.children("dot").size; val markers = e.getElementsByTagName("tuplet").toList()
            // Gives up with no warning unless actual has a ratios entry equal to normal, the type
            // is known, there are at most two dots and there is at most one start marker.
            if (actual == null || normal == null || ScoreTuplets.ratios[actual] != normal || base == null || dots !in 0..2 || markers.count { it.getAttribute("type") == "start" } > 1) return@let
            if (it.children("normal-type").any { normalType -> types[normalType.textContent] != base }) return@let
            val prev = bar.notes.lastOrNull()?.tuplet
            // Continues the previous note's group only when there is no start marker and that
            // group is still open and matches in actual, normal, base and dots. For example, a
            // previous index of 1 in a triplet gives this note index 2.
            val same = markers.none { m -> m.getAttribute("type") == "start" } && prev != null && prev.index < actual - 1 && prev.actual == actual && prev.normal == normal && prev.base == base && prev.dots == dots
            val t = ScoreTuplet(if (same) prev!!.group else UUID.randomUUID().toString(), actual, normal, base, dots, if (same) prev!!.index + 1 else 0)
            // A stop marker on a note that is not the group's last index drops the tuplet and adds
            // a warning, while the note's duration stays as read.
            if (markers.any { m -> m.getAttribute("type") == "stop" } && t.index != actual - 1) warnings += "${label}：连音结束位置不完整，保留时值待核对" else n.tuplet = t
        }
        // Only a single, short trill or mordent is converted
        val ornaments = e.getElementsByTagName("ornaments").toList().flatMap { it.children() }
        if (ornaments.isNotEmpty()) {
            val mark = ornaments.filter { it.tagName in listOf("trill-mark", "inverted-mordent", "mordent") }
            // More than one mark, any other ornament child, or a long mark rejects the whole
            // ornament. The early return skips nothing else because ornaments are handled last.
            if (mark.size != 1 || ornaments.any { it !== mark[0] } || mark[0].getAttribute("long") == "yes") { warnings += "${label}：复杂装饰音未转换，原文件保留"; return }
            n.ornament = when (mark[0].tagName) { "trill-mark" -> 1; "inverted-mordent" -> 2; else -> 3 }
            val marker = e.getElementsByTagName("other-notation").toList().firstOrNull { it.textContent.startsWith("SSM-ORNAMENT-INTERVAL:") }
            val steps = marker?.textContent?.substringAfter(':')?.toIntOrNull()
            // An interval from the marker is kept only if it is 1 or 2, and otherwise 2 is used. A
            // warning is added only when the marker is missing or not numeric.
            n.ornamentInterval = if (steps in 1..2) steps!! else 2
            if (steps == null) warnings += "${label}：装饰音邻音暂按全音试听，请按原谱核对半音/全音"
        }
    }

    /**
     * Clears the tuplet from every note of a group that ScoreTuplets.problem reports, so no
     * partial group is left.
     */
    fun sanitize(bar: ScoreBar, warnings: MutableList<String>, label: String) { bar.notes.mapNotNull { it.tuplet?.group }.distinct().forEach { g -> if (ScoreTuplets.problem(bar, g) != null) bar.notes.filter { it.tuplet?.group == g }.forEach { it.tuplet = null } } }
    /**
     * Drops an ornament and adds a warning when the note has degree 0, the project uses the 节奏谱
     * notation, the note has a technique, the note is an end of a tie link, or
     * ScoreOrnaments.strokes throws for the key.
     */
    fun sanitizeOrnaments(p: ScoreProject, warnings: MutableList<String>) { p.bars.forEachIndexed { i, b -> b.notes.filter { it.ornament != 0 }.forEach { n -> if (n.degree == 0 || p.notation == "节奏谱" || n.technique.isNotBlank() || p.links.any { it.kind == "tie" && (it.start == n.id || it.end == n.id) } || runCatching { ScoreOrnaments.strokes(n, p.key); false }.getOrDefault(true)) { n.ornament = 0; warnings += "${p.partName} 第 ${i + 1} 小节：装饰音与延音/技法/音域冲突，保留主音并提示核对" } } } }
    fun timeModification(n: ScoreNote): String {
        n.rhythm?.let { return ScoreAdvancedRhythm.modification(n) }
        val t = n.tuplet ?: return ""
        // first throws if base is not a value in types, but read only stores bases that come from
        // types.
        val name = types.entries.first { it.value == t.base }.key
        return "<time-modification><actual-notes>${t.actual}</actual-notes><normal-notes>${t.normal}</normal-notes><normal-type>$name</normal-type>${"<normal-dot/>".repeat(t.dots)}</time-modification>"
    }

    fun notations(n: ScoreNote): String {
        val sb = StringBuilder()
        sb.append(ScoreAdvancedRhythm.notations(n))
        // A note without a tuplet returns here and gets only the ornament fragment after the
        // advanced rhythm output.
        val t = n.tuplet ?: return sb.also {
            if (n.ornament != 0) {
                val tag = when (n.ornament) { 1 -> "trill-mark"; 2 -> "inverted-mordent"; else -> "mordent" }
                sb.append("<ornaments><$tag/></ornaments><other-notation type=\"single\">SSM-ORNAMENT-INTERVAL:${n.ornamentInterval}</other-notation>")
            }
        }.toString()
        // Index 0 opens the bracket and index actual-1 closes it. In a triplet, index 0 gets
        // start, index 2 gets stop and index 1 gets neither.
        if (t.index == 0) sb.append("<tuplet type=\"start\" number=\"1\" bracket=\"yes\"/>")
        if (t.index == t.actual - 1) sb.append("<tuplet type=\"stop\" number=\"1\"/>")
        if (n.ornament != 0) {
            val tag = when (n.ornament) { 1 -> "trill-mark"; 2 -> "inverted-mordent"; else -> "mordent" }
            sb.append("<ornaments><$tag/></ornaments><other-notation type=\"single\">SSM-ORNAMENT-INTERVAL:${n.ornamentInterval}</other-notation>")
        }
        return sb.toString()
    }

    // Direct element children only, optionally filtered by tag name
    private fun Element.children(tag: String) = children().filter { it.tagName == tag }
    /**
     * Keeps only Element nodes, so text and comment nodes are dropped.
     */
    private fun Element.children() = (0 until childNodes.length).mapNotNull { childNodes?.item(it) as? Element }
    /**
     * Casts every item to Element, which holds for the getElementsByTagName results it is called
     * on.
     */
    private fun org.w3c.dom.NodeList.toList() = (0 until length).map { item(it) as Element }
}
