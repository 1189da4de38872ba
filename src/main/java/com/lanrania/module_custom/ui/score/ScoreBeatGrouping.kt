/*
 * Works out beam layout for a bar. groups walks a slice of the notes, tracking each note's tick
 * position, and cuts it into runs of note indices that may share a beam. strokes then turns one
 * run into beam segments, one set per flag level, where a one-note segment becomes a hook. Flag
 * counts come from ScorePerformance.flags.
 */
package com.lanrania.module_custom.ui.score

object ScoreBeatGrouping {

    data class Stroke(val first: Int, val last: Int, val level: Int, val hook: Int = 0)

    const val BEAT_GAP = 8f

    /** 一拍的 tick 数；复合拍（6/8、9/8、12/8 等）按三个单位算一拍 */
    fun beatTicks(beats: Int, unit: Int): Int {
        // Clamping keeps a zero unit from dividing by zero; for 6/8, 1920/8 = 240, times 3 = 720,
        // while 3/8 stays 240.
        val base = 1920 / unit.coerceAtLeast(1)
        val compound = beats > 3 && beats % 3 == 0
        return base * (if (compound) 3 else 1)
    }

    /** 把 [from, until) 里的音按拍（或连音组）分成横梁组，每组至少两个音 */
    fun groups(
        bar: ScoreBar,
        from: Int,
        until: Int,
        beats: Int,
        unit: Int,
    ): List<List<Int>> {
        val beatTicks = beatTicks(beats, unit)
        var at = 0
        // Start position is the ticks of all notes before from.
        bar.notes.take(from).forEach { at += it.ticks }
        val group = mutableListOf<Int>()
        val result = mutableListOf<List<Int>>()
        var lastBeat = -1
        var lastTuplet: String? = null

        fun flush() {
            if (group.size >= 2) result += group.toList()
            group.clear()
        }

        for (i in from until until) {
            val note = bar.notes[i]
            val beat = at / beatTicks
            val tuplet = note.rhythm?.layers?.lastOrNull()?.group
                ?: note.tuplet?.group
            // Subtracting one keeps a note that ends exactly on a beat line in its own beat: at
            // 240, ticks 240, beat 480 gives 479/480 = 0.
            val endBeat = (note.ticks + at - 1) / beatTicks
            // 不在连音组里的音若跨过拍线，就不能连梁
            val inside = tuplet != null || endBeat == beat
            // A group breaks when the tuplet label changes, or, outside tuplets, when the beat
            // changes.
            val broken = tuplet != lastTuplet || tuplet == null && beat != lastBeat
            // Rests and flagless notes close the group and are never added.
            if (broken || note.degree == 0 || ScorePerformance.flags(note) == 0 ||
                !inside) flush()
            if (note.degree > 0 && ScorePerformance.flags(note) > 0 && inside) group += i
            at += note.ticks
            lastBeat = beat
            lastTuplet = tuplet
        }
        // Closes the run still open after the last note.
        flush()
        return result
    }

    /** 按层级拆出连续的横梁段；单个音的段为钩，组首向右（1），其余向左（-1） */
    fun strokes(bar: ScoreBar, group: List<Int>): List<Stroke> {
        val levels = group.map { ScorePerformance.flags(bar.notes[it]) }
        val deepest = levels.maxOrNull() ?: 0
        val strokes = mutableListOf<Stroke>()
        for (level in 0 until deepest) {
            var i = 0
            while (i < group.size) {
                // With levels [1,2,2,1], level 0 gives one stroke over all four notes and level 1
                // gives one over the middle two.
                if (levels[i] <= level) { i++; continue }
                val first = i
                while (i < group.size && levels[i] > level) i++
                val last = i - 1
                val hook = if (first == last) {
                    if (first == 0) 1 else -1
                } else {
                    0
                }
                strokes += Stroke(group[first], group[last], level, hook)
            }
        }
        return strokes
    }
}
