/*
 * Describes one grace note stored on its host ScoreNote: degree, octave and alteration with a
 * written base of 60, 120 or 240 ticks, a slash flag, the recorded spelling, and whether it comes
 * after the note (null or false means before). extraPitches holds the MIDI pitches of a grace
 * chord. note() builds a ScoreNote of the same pitch whose ticks are the base.
 */
package com.lanrania.module_custom.ui.score

data class ScoreGrace(
    val degree: Int = 1,
    val octave: Int = 0,
    val alter: Int = 0,
    val base: Int = 120,
    val slash: Boolean = false,
    val pitchStep: String = "",
    val pitchAlter: Int = 0,
    val explicitNatural: Boolean = false,
    val after: Boolean? = null,
    val extraPitches: List<Int>? = null
) {
    fun note() = ScoreNote(degree, octave, alter, ticks = base, pitchStep = pitchStep, pitchAlter = pitchAlter, explicitNatural = explicitNatural)
}
