/*
 * Converts tick durations to and from a base value in bases plus zero to two dots, and scales note
 * durations in place. dots and base infer the dotted form from ticks, and dotted rebuilds ticks.
 * The note overloads prefer rhythm, then tuplet data.
 */
package com.lanrania.module_custom.ui.score

object ScoreRhythm {
    val bases = listOf(60, 120, 240, 480, 960, 1920)

    fun dots(ticks: Int): Int = when {
        // The two dotted sets never overlap: 840 = 480·7/4 gives 2, and 720 = 480·3/2 gives 1.
        bases.any { it * 7 / 4 == ticks } -> 2
        bases.any { it * 3 / 2 == ticks } -> 1
        else -> 0
    }

    fun base(ticks: Int): Int = when (dots(ticks)) {
        // This inverts the dot factor, so 720·2/3 = 480.
        1 -> ticks * 2 / 3
        2 -> ticks * 4 / 7
        else -> ticks
    }

    fun dotted(ticks: Int, dots: Int): Int {
        val base = base(ticks)
        // Ticks that undot to no base, such as 100, are rejected. dotted(720, 2) gives base 480,
        // then 840.
        require(base in bases && dots in 0..2) { "非标准时值请先选择基础音符时值" }
        return when (dots) {
            1 -> base * 3 / 2
            2 -> base * 7 / 4
            else -> base
        }
    }

    /**
     * 优先取显式节奏，其次取连音，最后由 ticks 推算。
     */
    fun base(note: ScoreNote): Int = note.rhythm?.base ?: note.tuplet?.base ?: base(note.ticks)
    fun dots(note: ScoreNote): Int = note.rhythm?.dots ?: note.tuplet?.dots ?: dots(note.ticks)

    /** 按 numerator / denominator 原地缩放音符时值。 */
    fun scale(notes: List<ScoreNote>, numerator: Int, denominator: Int) {
        require(numerator > 0 && denominator > 0)
        ScoreTuplets.requireComplete(notes)
        if (notes.any { it.rhythm != null }) {
            // Copies of the other notes are scaled first, so their failed require leaves the
            // rhythm notes unmodified too.
            scale(notes.filter { it.rhythm == null }.map { it.copy() }, numerator, denominator)
            ScoreAdvancedRhythm.modify(notes, numerator = numerator, denominator = denominator)
            // The filtered list has no rhythm notes, so the recursive call takes the plain and
            // tuplet path.
            scale(notes.filter { it.rhythm == null }, numerator, denominator)
            return
        }
        val updates = notes.map { note ->
            if (note.tuplet == null) {
                val scaledNumerator = note.ticks.toLong() * numerator
                // -1 marks an inexact division so the require fails. For example, 90·1/4 fails,
                // while 240·2/3 = 160 passes.
                val scaledTicks = if (scaledNumerator % denominator == 0L) scaledNumerator / denominator else -1L
                require(scaledTicks in 1..15360) { "缩放超出时值范围或无法精确表示，未修改" }
                scaledTicks.toInt()
            } else {
                val tuplet = requireNotNull(note.tuplet)
                val scaledBase = tuplet.base * numerator / denominator
                // Halving a tuplet base of 240 gives 120, which is accepted. A third gives 80,
                // which is not in bases and is rejected.
                require(tuplet.base * numerator % denominator == 0 && scaledBase in bases) { "连音基础时值超出支持范围" }
                tuplet.copy(base = scaledBase).ticks()
            }
        }
        // All values are computed before any note is changed, so a failed require leaves these
        // notes unmodified.
        notes.zip(updates).forEach { (note, ticks) ->
            note.tuplet = note.tuplet?.copy(base = note.tuplet!!.base * numerator / denominator)
            note.ticks = ticks
        }
    }
}
