/*
 * Mutable data class describing one bar: its notes, line-break and repeat flags, meter as beats
 * over beatUnit, tempo and clef; beam grouping walks the notes in order, summing each note's
 * ticks.
 */
package com.lanrania.module_custom.ui.score

data class ScoreBar(
    var notes: MutableList<ScoreNote> = ArrayList(),
    var breakBefore: Boolean = false,
    var keepWithNext: Boolean = false,
    var repeatStart: Boolean = false,
    var repeatEnd: Boolean = false,
    var beats: Int = 0,
    var beatUnit: Int = 0,
    var bpm: Int = 0,
    var repeatTimes: Int = 2,
    var endingPasses: List<Int> = emptyList(),
    var tempoChanges: List<ScoreTempoChange> = emptyList(),
    var spanTicks: Int = 0,
    var clef: String = "",
    var endLine: Int = 0,
    var endingOffset: Float = 0f,
)
