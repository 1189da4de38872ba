/*
 * Converts a MIDI number into a staff spelling of letter, alteration and octave. It keeps a note's
 * recorded letter while that letter still matches the pitch class, and otherwise spells sharps or
 * flats according to the key.
 */
package com.lanrania.module_custom.ui.score

/** 由 MIDI 号产生乐谱拼写；给出音符时优先采用其记录的音名与升降。 */
internal object ScoreSpelling {
    private val natural = mapOf("C" to 0, "D" to 2, "E" to 4, "F" to 5, "G" to 7, "A" to 9, "B" to 11)

    data class Pitch(val step: String, val alter: Int, val octave: Int) {
        val staffStep: Int get() = (octave - 4) * 7 + listOf("C", "D", "E", "F", "G", "A", "B").indexOf(step)
    }

    fun pitch(midi: Int, key: String, note: ScoreNote? = null): Pitch {
        val step = note?.pitchStep
        val alter = note?.pitchAlter ?: 0
        if (step in natural && (natural.getValue(step!!) + alter).mod(12) == midi.mod(12)) {
            // The alteration is subtracted before the octave is computed, so B♯ at MIDI 72 stays
            // in octave 4: floorDiv(72-11-1, 12)-1 = 4.
            return Pitch(step, alter, Math.floorDiv(midi - natural.getValue(step) - alter, 12) - 1)
        }
        // 降号调（含 F 大调）用降号拼写，其余用升号
        val flat = key.contains('b') || key == "F"
        val names = if (flat) arrayOf("C", "D", "D", "E", "E", "F", "G", "G", "A", "A", "B", "B")
        else arrayOf("C", "C", "D", "D", "E", "F", "F", "G", "G", "A", "A", "B")
        val selected = names[midi.mod(12)]
        return Pitch(selected, midi.mod(12) - natural.getValue(selected), Math.floorDiv(midi, 12) - 1)
    }
}
