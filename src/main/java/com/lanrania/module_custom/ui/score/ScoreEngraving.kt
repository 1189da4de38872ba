/*
 * Computes key signatures and per-note accidentals and draws key-signature glyphs on a canvas.
 * fifths maps a key name to a signed count, positive for sharps and negative for flats. signature,
 * accidentals and drawSignature all read it, and an unknown key counts as zero. Beam grouping is
 * passed on to ScoreBeatGrouping.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Canvas
import android.graphics.Paint

internal object ScoreEngraving {
    val fifths = mapOf(
        "Cb" to -7, "Gb" to -6, "Db" to -5, "Ab" to -4, "Eb" to -3,
        "Bb" to -2, "F" to -1, "C" to 0, "G" to 1, "D" to 2,
        "A" to 3, "E" to 4, "B" to 5, "F#" to 6, "C#" to 7
    )

    /**
     * "D" (2) gives {F=1, C=1}, and "Bb" (-2) gives {B=-1, E=-1}.
     */
    fun signature(key: String): Map<String, Int> {
        val count = fifths[key] ?: 0
        val order = if (count >= 0) listOf("F", "C", "G", "D", "A", "E", "B") else listOf("B", "E", "A", "D", "G", "C", "F")
        return order.take(kotlin.math.abs(count)).associateWith { if (count >= 0) 1 else -1 }
    }

    /**
     * Walks the notes in order while barAlters records the last alter per step and octave. Each
     * note id maps to one entry per pitch, sorted by staffStep; null means no accidental is shown.
     * In G, the first F natural shows 0 against the sharp, and a later F natural in the same octave
     * shows null.
     */
    fun accidentals(bar: ScoreBar, key: String): Map<String, List<Int?>> {
        val barAlters = mutableMapOf<Pair<String, Int>, Int>()
        val signature = signature(key)
        return bar.notes.associate { note ->
            val gracesBefore = note.graces.filter { it.after != true }
            gracesBefore.forEach { grace ->
                val pitches = listOf(grace.note().midi(key)) + grace.extraPitches.orEmpty()
                pitches.forEach { midi ->
                    val value = ScoreSpelling.pitch(midi, key, if (midi == grace.note().midi(key)) grace.note() else null)
                    barAlters[value.step to value.octave] = value.alter
                }
            }
            // A degree of 0 yields no pitches, so the note's list is empty.
            val pitches = if (note.degree == 0) listOf()
            else (listOf(note.midi(key)) + note.extraPitches).map { ScoreSpelling.pitch(it, key, if (it == note.midi(key)) note else null) }.sortedBy { it.staffStep }
            val base = if (note.degree > 0) ScoreSpelling.pitch(note.midi(key), key, note) else null
            val result = pitches.map { pitch ->
                val effective = barAlters[pitch.step to pitch.octave] ?: signature[pitch.step] ?: 0
                // An explicit natural on the main pitch is always shown, even when implied.
                if (note.explicitNatural && pitch == base && pitch.alter == 0) return@map 0
                if (effective == pitch.alter) null else pitch.alter
            }
            // Recorded after the comparison so only later notes see it; other octaves are tracked
            // separately.
            pitches.forEach { barAlters[it.step to it.octave] = it.alter }
            val gracesAfter = note.graces.filter { it.after == true }
            gracesAfter.forEach { grace ->
                val pitches = listOf(grace.note().midi(key)) + grace.extraPitches.orEmpty()
                pitches.forEach { midi ->
                    val value = ScoreSpelling.pitch(midi, key, if (midi == grace.note().midi(key)) grace.note() else null)
                    barAlters[value.step to value.octave] = value.alter
                }
            }
            note.id to result
        }
    }

    /**
     * Steps are staff positions at 3.5 px each, and bass lowers them by 2. The first treble sharp,
     * at step 8, sits at bottom - 24, and each further glyph is 7 px to the right.
     */
    fun drawSignature(canvas: Canvas, key: String, clef: String, x: Float, bottom: Float) {
        val count = fifths[key] ?: 0
        val steps = if (count >= 0) listOf(8, 5, 9, 6, 3, 7, 4) else listOf(4, 7, 3, 6, 2, 5, 1)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF252019.toInt()
            textSize = 12f
        }
        repeat(kotlin.math.abs(count)) { index ->
            canvas.drawText(if (count >= 0) "\u266f" else "\u266d", x + index * 7, bottom - (steps[index] - if (clef == "bass") 2 else 0) * 3.5f + 4f, paint)
        }
    }

    fun beamGroups(bar: ScoreBar, from: Int, until: Int, beats: Int, unit: Int) =
        ScoreBeatGrouping.groups(bar, from, until, beats, unit)
}
