/*
 * Holds one note or chord for playback: its part, bar and note position, its pitches, and its span
 * as both Double times and integer ticks. Only end and endTick can change.
 */
package com.lanrania.module_custom.ui.score

data class ScoreSoundEvent(
    val part: Int,
    val bar: Int,
    val note: Int,
    val start: Double,
    var end: Double,
    val pitches: List<Int>,
    val instrument: String,
    val startTick: Int,
    var endTick: Int,
    val percussion: Boolean = false,
    val technique: String = "", val interval: Int = 2,
    val velocity: Int = 90,
    val notationStart: Boolean = true,
    val gain: Double = 1.0,
)
