/*
 * Snaps note durations in each bar to the coarsest tick grid that stays faithful, then groups runs
 * of equal notes into tuplets, editing the project in place. Empty bars and bars already holding
 * tuplet or rhythm notes are skipped. Rounding works on cumulative end positions, so errors don't
 * build up along the bar, and p.validate() runs last over the whole project.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

object ScoreAutoQuantize {
    fun apply(p: ScoreProject) {
        p.parts().forEach { part -> part.bars.forEach { bar ->
            if (bar.notes.isEmpty() || bar.notes.any { it.tuplet != null || it.rhythm != null }) return@forEach
            // cumulative holds each note's end offset: ticks 118, 122, 240 give 118, 240, 480.
            val cumulative = mutableListOf<Int>(); var running = 0; bar.notes.forEach { running += it.ticks; cumulative += running }
            val minimum = bar.notes.minOf { it.ticks }
            // Tolerance is 15% of the shortest note, capped at 15 ticks.
            val tolerance = kotlin.math.min(15.0, minimum * .15)
            // coarsest grid that keeps every onset strictly increasing and within tolerance
            val base = listOf(480, 320, 240, 192, 160, 120, 96, 80, 60, 40, 30, 20, 10, 1).first { candidate ->
                var previous = 0
                // For 118, 240, 480 with tolerance 15, grids 480 to 240 round 118 to 0, while 192
                // and 160 miss by 74 and 42, so 120 wins and durations become 120, 120, 240.
                cumulative.all { original ->
                    val rounded = ((original.toDouble() / candidate).roundToInt() * candidate)
                    rounded > previous && abs(rounded - original) <= tolerance && run { previous = rounded; true }
                }
            }
            var previous = 0
            // Durations are recovered as differences between consecutive rounded end positions.
            bar.notes.forEachIndexed { index, note -> val rounded = ((cumulative[index].toDouble() / base).roundToInt()) * base; note.ticks = rounded - previous; previous = rounded }
            var index = 0
            while (index < bar.notes.size) {
                // A match needs actual consecutive notes with identical ticks that are not a plain
                // rhythm base themselves but, scaled by actual/normal, land exactly on one.
                val match = ScoreTuplets.ratios.entries.firstOrNull { (actual, normal) ->
                    val group = bar.notes.drop(index).take(actual)
                    group.size == actual && group.map { it.ticks }.distinct().size == 1 &&
                        group.first().ticks.let { raw -> ScoreRhythm.base(raw) !in ScoreRhythm.bases && (raw * actual / normal) in ScoreRhythm.bases && (raw * actual / normal) * normal == raw * actual }
                }
                // Unmatched notes advance by one, while a matched group is skipped whole, so
                // groups never overlap.
                if (match == null) { index++; continue }
                val (actual, normal) = match
                val id = UUID.randomUUID().toString()
                // Every note in the group shares one random id and records its position, and its
                // ticks are replaced by whatever the new ScoreTuplet reports.
                bar.notes.drop(index).take(actual).forEachIndexed { position, note -> note.tuplet = ScoreTuplet(id, actual, normal, note.ticks * actual / normal, index = position); note.ticks = note.tuplet!!.ticks() }
                index += actual
            }
        } }
        p.validate()
    }
}
