/*
 * Keeps exact tuplet timing for score notes: a note's rhythm spec gives an exact rational
 * duration, and ticks turns running sums of those durations into whole tick counts. validate
 * checks that a part's ratio layers form complete, contiguous, properly nested groups whose stored
 * ticks match the recomputed ones. create, clear and modify edit the specs and then rewrite ticks
 * through reflow or ticks. modification and notations turn a spec into MusicXML markup.
 */
package com.lanrania.module_custom.ui.score

import android.util.Base64
import com.google.gson.Gson
import java.math.BigInteger
import java.util.UUID

object ScoreAdvancedRhythm {
    /**
     * Exact rational that add keeps in lowest terms, so long runs of tuplet durations collect no
     * rounding error.
     */
    private data class Fraction(
        val n: BigInteger = BigInteger.ZERO,
        val d: BigInteger = BigInteger.ONE,
    ) {
        fun add(other: Fraction): Fraction {
            val left = n * other.d
            val right = other.n * d
            val sum = left + right
            val common = d * other.d
            val gcd = sum.gcd(common)
            return Fraction(sum / gcd, common / gcd)
        }

        fun floor(): Int {
            val quotient = n / d
            // BigInteger division truncates toward zero, which equals the floor for these
            // non-negative sums; negative totals and quotients too large for an Int are rejected.
            require(quotient.signum() >= 0 && quotient.bitLength() <= 31) {
                "节奏累计时值超出支持范围"
            }
            return quotient.toInt()
        }
    }

    private fun duration(n: ScoreNote): Fraction {
        // A note without a rhythm spec contributes its stored ticks unchanged.
        val r = n.rhythm ?: return Fraction(BigInteger.valueOf(n.ticks.toLong()))
        // The dotted written value is scaled by normal/actual for each layer: base 480 in a 3:2
        // layer gives 960/3, or 320.
        var numerator = BigInteger.valueOf(ScoreRhythm.dotted(r.base, r.dots).toLong())
        var denominator = BigInteger.ONE
        r.layers.forEach {
            numerator *= BigInteger.valueOf(it.normal.toLong())
            denominator *= BigInteger.valueOf(it.actual.toLong())
        }
        return Fraction(numerator, denominator)
    }

    /**
     * Each note gets floor(end) minus floor(start), so rounding never drifts: three 3:2 notes of
     * base 100 end at 200/3, 400/3 and 200, giving 66, 67 and 67, which still sum to 200.
     */
    private fun ticks(notes: List<ScoreNote>): List<Int> {
        var start = Fraction()
        return notes.map {
            val left = start.floor()
            start = start.add(duration(it))
            start.floor() - left
        }
    }

    /**
     * The full check runs once, on the first note with a rhythm spec, and covers every note of the
     * part flattened across bars. A part with no specs passes.
     */
    fun validate(part: ScorePart) {
        part.bars.forEach { bar ->
            if (bar.notes.isEmpty()) return@forEach
            bar.notes.forEach { note ->
                note.rhythm ?: return@forEach
                val notes = part.bars.flatMap { it.notes }
                notes.forEach { sourceNote ->
                    val source = sourceNote.rhythm ?: return@forEach
                    require(sourceNote.tuplet == null && source.base in ScoreRhythm.bases)
                    require(source.dots in 0..2)
                    require(source.layers.size in 1..4)
                    source.layers.forEach {
                        require(it.actual in 2..16)
                        require(it.normal in 1..16)
                        require(it.count in 1..10000)
                        require(it.group.matches(Regex("[a-zA-Z0-9-]{1,64}")))
                    }
                }
                // The index is the note's position in the flattened list.
                val layers = notes.mapIndexed { position, note ->
                    note.rhythm?.layers.orEmpty().map { it.group to (position to it) }
                }.flatten()
                val ranges = layers.groupBy(
                    { it.first },
                    { it.second },
                ).mapValues { (_, items) ->
                    val sample = items.first().second
                    // A group with count 3 must sit on exactly three adjacent notes, such as
                    // positions 4, 5 and 6.
                    require(items.size == sample.count && items.map { it.first } == (items.first().first..items.last().first).toList()) {
                        "连音组必须连续且完整"
                    }
                    // Each layer must equal the first apart from index, which must run 0, 1, 2 in
                    // note order.
                    require(items.map { it.second } == items.indices.map { sample.copy(index = it) }) {
                        "连音组参数不一致"
                    }
                    (items.first().first..items.last().first)
                }
                // An inner group must lie entirely within the range of its enclosing group
                notes.forEach { source ->
                    source.rhythm?.layers.orEmpty().zipWithNext().forEach { (outer, inner) ->
                        val parent = ranges.getValue(outer.group)
                        val child = ranges.getValue(inner.group)
                        require(child.first >= parent.first && child.last <= parent.last) {
                            "连音组交叉，不能作为嵌套分组"
                        }
                    }
                }
                // Stored ticks must match a fresh recomputation, so callers must rewrite ticks
                // after editing specs.
                ticks(notes).zip(notes) { value, item ->
                    require(value == item.ticks && value in 1..15360) { "连音实际时值不匹配" }
                }
                return
            }
        }
    }

    /**
     * All requires run before any ticks are written, so a failing part keeps its old ticks. Parts
     * processed earlier in the loop stay updated.
     */
    fun reflow(p: ScoreProject) {
        p.parts().forEach { part ->
            if (part.bars.none { bar -> bar.notes.any { it.rhythm != null } }) return@forEach
            val notes = part.bars.flatMap { it.notes }
            val value = ticks(notes)
            value.forEach { require(it in 1..15360) }
            notes.zip(value) { item, tick -> item.ticks = tick }
        }
    }

    fun create(p: ScoreProject, range: List<NoteAddress>, actual: Int, normal: Int, nested: Boolean) {
        require(
            actual in 2..16 && normal in 1..16 && range.isNotEmpty(),
        ) { "比例为 2–16 : 1–16，先选择连续音符" }
        val addresses = ScoreEditing.addresses(p)
        // Sorting and comparing with a full run rejects gaps and duplicate addresses.
        val ids = range.map { addresses.indexOf(it) }.sorted()
        require(ids == (ids.first()..ids.last()).toList())
        val notes = ids.map { p.bars[addresses[it].bar].notes[addresses[it].note] }
        // Legacy tuplet groups touched by the selection are converted across the whole project
        // into one-layer specs, so no group is left half converted.
        notes.mapNotNull { it.tuplet?.group }.toSet().let { groups ->
            p.allNotes().filter { it.tuplet?.group in groups }.forEach {
                val r = it.tuplet!!
                it.rhythm = ScoreRhythmSpec(r.base, r.dots, listOf(ScoreRatio(r.group, r.actual, r.normal, r.index, r.actual)))
                it.tuplet = null
            }
        }
        // Without nesting, old layers are dropped, so every old group must be wholly selected.
        if (!nested) requireComplete(notes)
        val group = UUID.randomUUID().toString()
        notes.forEachIndexed { index, note ->
            val source = note.rhythm
            val layers = if (nested) source?.layers.orEmpty() else emptyList()
            // At most three kept layers caps the result at the four that validate allows.
            require(layers.size < 4)
            val base = source?.base ?: ScoreRhythm.base(note)
            val dots = source?.dots ?: ScoreRhythm.dots(note)
            require(base in ScoreRhythm.bases) { "先设置音符的书写时值" }
            // The new layer goes innermost, indexed by sorted position, with count equal to the
            // selection size.
            note.rhythm = ScoreRhythmSpec(base, dots, layers + ScoreRatio(group, actual, normal, index, notes.size))
            note.tuplet = null
        }
        // Ticks are rewritten before validate compares them.
        reflow(p)
        p.validate()
    }

    /**
     * A triplet with count 3 needs indices 0, 1 and 2, so selecting only two of its notes fails.
     */
    fun requireComplete(notes: List<ScoreNote>) =
        notes.flatMap { it.rhythm?.layers.orEmpty() }.groupBy { it.group }.forEach { (_, items) ->
            val ratio = items.first()
            require(items.size == ratio.count && items.map { it.index }.sorted() == (0 until ratio.count).toList()) {
                "请完整选择多连音组"
            }
        }

    fun clear(p: ScoreProject, notes: List<ScoreNote>, written: Boolean) {
        requireComplete(notes)
        notes.forEach {
            val value = it.rhythm ?: return@forEach
            // Otherwise the note keeps its last computed tuplet ticks.
            if (written) it.ticks = ScoreRhythm.dotted(value.base, value.dots)
            it.rhythm = null
        }
        reflow(p)
    }

    fun modify(notes: List<ScoreNote>, base: Int? = null, dots: Int? = null, numerator: Int = 1, denominator: Int = 1) {
        requireComplete(notes)
        notes.forEach {
            val value = it.rhythm ?: return@forEach
            // A scale of 2/1 turns base 240 into 480. The divisibility check rejects scales that
            // truncate, such as 1/3 on 100.
            val next = base ?: value.base * numerator / denominator
            require(next in ScoreRhythm.bases && value.base * numerator % denominator == 0)
            it.rhythm = value.copy(base = next, dots = dots ?: value.dots)
        }
        // Ticks are recomputed over these notes only, counted from zero.
        notes.zip(ticks(notes)) { item, tick -> item.ticks = tick }
    }

    fun modification(n: ScoreNote) = n.rhythm?.let { r ->
        val actual = r.layers.fold(1) { total, it -> total * it.actual }
        val normal = r.layers.fold(1) { total, it -> total * it.normal }
        "<time-modification><actual-notes>$actual</actual-notes><normal-notes>$normal</normal-notes></time-modification>"
    }.orEmpty()

    fun notations(n: ScoreNote) = n.rhythm?.let { r ->
        buildString {
            r.layers.forEachIndexed { index, layer ->
                val number = index + 1
                // The number is the layer's depth from 1. A one-note group gets both start and
                // stop.
                if (layer.index == 0) append(
                    "<tuplet type=\"start\" number=\"$number\" bracket=\"yes\"><tuplet-actual><tuplet-number>${layer.actual}</tuplet-number></tuplet-actual><tuplet-normal><tuplet-number>${layer.normal}</tuplet-number></tuplet-normal></tuplet>",
                )
                if (layer.index == layer.count - 1) append("<tuplet type=\"stop\" number=\"$number\"/>")
            }
            // The whole spec follows as single-line Base64 of its Gson JSON.
            append("<other-notation type=\"single\">SSM-RHYTHM:${Base64.encodeToString(Gson().toJson(r).toByteArray(), Base64.NO_WRAP)}</other-notation>")
        }
    }.orEmpty()
}
