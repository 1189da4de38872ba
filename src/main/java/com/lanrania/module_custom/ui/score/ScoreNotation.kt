/*
 * Places pitches on notation. It parses or defaults string tunings, picks fret positions for
 * single pitches and chords, maps MIDI numbers to diatonic staff steps, and chooses fingerings
 * across a whole passage. tuning feeds every fretting routine. positions either checks a note's
 * manual fingering or searches for one. optimize collects candidate fingerings for each sounding
 * note, picks one sequence by dynamic programming over fret span and hand movement, and writes it
 * back as 1-based "string:fret" text, with frets counted above the capo.
 */
package com.lanrania.module_custom.ui.score

import java.lang.Math.floorDiv
import java.lang.Math.floorMod
import kotlin.math.abs

object ScoreNotation {
    /**
     * tuning only tells apart the two four-string names; every other type gets the six-string
     * default.
     */
    val types = listOf("简谱", "五线谱", "吉他六线谱", "尤克里里四线谱", "古筝简谱", "节奏谱", "贝司四线谱")

    /**
     * A custom tuning is a comma list of MIDI numbers, one per string index. A non-number throws,
     * and a wrong count (4 for the four-string types, 6 otherwise) or a value outside 12..108
     * fails require. A blank value falls back to the defaults.
     */
    fun tuning(type: String, custom: String = ""): List<Int> {
        if (custom.isNotBlank()) {
            val values = custom.split(',').map { it.trim().toIntOrNull() ?: error("调弦需填写音高数字，以逗号分隔") }
            val need = if (type in listOf("尤克里里四线谱", "贝司四线谱")) 4 else 6
            require(values.size == need && values.all { it in 12..108 }) { "调弦数量或音高范围无效" }
            return values
        }
        return when (type) { "尤克里里四线谱" -> listOf(69, 64, 60, 67)
            "贝司四线谱" -> listOf(43, 38, 33, 28)
            else -> listOf(64, 59, 55, 50, 45, 40) }
    }

    /**
     * Ignores capo and custom tuning, and keeps the lowest fret in 0..24, with ties going to the
     * lower string index. Example: midi 60 on the six-string default gives frets -4, 1, 5, 10, 15,
     * 20, so the result is (1,1).
     */
    fun fret(midi: Int, type: String): Pair<Int, Int>? =
        tuning(type).mapIndexed { string, open -> string to (midi - open) }
            .filter { it.second in 0..24 }
            .minWithOrNull(compareBy({ it.second }, { it.first }))

    /**
     * A sharp shares the letter step of the natural below it, so 60 and 61 land on the same step.
     * Example: 64 gives class 4, letter 2, octave 5, and 35+2-37 = 0. floorMod and floorDiv keep
     * negative input consistent.
     */
    fun staffStep(midi: Int): Int {
        val pitchClass = floorMod(midi, 12)
        val letter = intArrayOf(0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6)[pitchClass]
        val octave = floorDiv(midi, 12)
        return octave * 7 + letter - 37
    }

    internal fun staffOffset(pitch: ScoreSpelling.Pitch, clef: String): Int {
        val reference = if (clef == "bass") -10 else 2
        return pitch.staffStep - reference
    }

    fun positions(note: ScoreNote, key: String, type: String, custom: String = "", capo: Int = 0): List<Pair<Int, Int>>? {
        // Degree 0 has no pitch to place, so it gets an empty list, not null.
        if (note.degree == 0) return emptyList()
        val pitches = listOf(note.midi(key)) + note.extraPitches
        // A manual fingering ("string:fret,...") is validated; an invalid one yields null
        if (note.fingering.isNotBlank()) return runCatching {
            // Strings in the text are 1-based. A parse error, a count mismatch, a repeated string
            // or a pitch mismatch all end in null through getOrNull.
            val pairs = note.fingering.split(',').map { it.trim().split(':').also { part -> require(part.size == 2) } }
                .map { it[0].toInt() - 1 to it[1].toInt() }
            require(pairs.size == pitches.size && pairs.map { it.first }.distinct().size == pairs.size)
            val tuning = tuning(type, custom)
            // Each pair must sound the pitch at the same index as open + capo + fret. With capo 2,
            // the highest fret is 22.
            pairs.forEachIndexed { index, (string, fret) -> require(string in tuning.indices && fret in 0..(24 - capo) && tuning[string] + capo + fret == pitches[index]) }
            pairs
        }.getOrNull()
        return positionsSearch(pitches, type, custom, capo, 0, emptySet())
    }

    // Depth-first search assigning each pitch to an unused string, lowest frets first
    private fun positionsSearch(pitches: List<Int>, type: String, custom: String, capo: Int, index: Int, usedStrings: Set<Int>): List<Pair<Int, Int>>? {
        // An empty list means success. null means some pitch has no free string left, which makes
        // the caller try its next candidate.
        if (index == pitches.size) return emptyList()
        val candidates = tuning(type, custom).mapIndexed { string, open -> string to (pitches[index] - open - capo) }
            .filter { it.first !in usedStrings && it.second in 0..(24 - capo) }
            .sortedBy { it.second }
        for (position in candidates) {
            val rest = positionsSearch(pitches, type, custom, capo, index + 1, usedStrings + position.first)
            if (rest != null) return listOf(position) + rest
        }
        return null
    }

    fun optimize(notes: List<ScoreNote>, key: String, type: String, custom: String = "", capo: Int = 0) {
        val real = notes.filter { it.degree > 0 }
        require(real.size <= 2000) { "请分段优化，每次最多 2000 音符" }
        // Adding the capo to the tuning makes every fret below relative to the capo.
        val tuning = tuning(type, custom).map { it + capo }
        val options = real.map { note ->
            if (note.fingering.isNotBlank() && !note.fingeringAuto) listOf(positions(note, key, type, custom, capo) ?: error("手动弦品已失效，请先修正"))
            else {
                val midis = listOf(note.midi(key)) + note.extraPitches
                val result = mutableListOf<List<Pair<Int, Int>>>()
                fun search(index: Int, current: List<Pair<Int, Int>>) {
                    // Limits the number of candidate fingerings collected per note
                    if (result.size >= 96) return
                    // result stops at exactly 96, because the check comes before each append.
                    if (index == midis.size) { result += current; return }
                    tuning.forEachIndexed { string, open ->
                        val fret = midis[index] - open
                        if (fret in 0..(24 - capo) && current.none { it.first == string }) search(index + 1, current + (string to fret))
                    }
                }
                search(0, emptyList())
                require(result.isNotEmpty()) { "部分音符在当前调弦下无法演奏" }
                result
            }
        }
        if (options.isEmpty()) return
        // Open strings count in neither span nor average. Example: frets 0, 3, 5 give span 2 × 2 =
        // 4 plus average 4 × 0.08, so 4.32.
        fun cost(choice: List<Pair<Int, Int>>): Double {
            val frets = choice.filter { it.second > 0 }.map { it.second }
            val span = if (frets.isEmpty()) 0 else frets.max() - frets.min()
            return span * 2.0 + choice.filter{it.second>0}.map{it.second}.average().takeIf{it.isFinite()}.orDefault(0.0)*0.08
        }
        var states = options.first().map(::cost)
        val back = mutableListOf<IntArray>()
        // Hand position is the mean fretted fret, or 0 for an all-open choice.
        fun position(choice: List<Pair<Int, Int>>) = choice.filter { it.second > 0 }.map { it.second }.average().takeIf { it.isFinite() }.orDefault(0.0)
        // Dynamic programming: each option keeps its cheapest predecessor, costed by hand movement
        for (i in 1 until options.size) {
            val picks = IntArray(options[i].size)
            states = options[i].mapIndexed { currentIndex, current ->
                val previousIndex = options[i - 1].indices.minBy { states[it] + abs(position(current) - position(options[i - 1][it])) }
                picks[currentIndex] = previousIndex
                states[previousIndex] + abs(position(current) - position(options[i - 1][previousIndex])) + cost(current)
            }
            // back[i-1] belongs to options[i], which is why the walk below reads back[i - 1].
            back += picks
        }
        var cursor = states.indices.minBy { states[it] }
        for (i in real.lastIndex downTo 0) {
            val note = real[i]
            // Only blank or automatic fingerings are overwritten. They are marked automatic, so a
            // later run may replace them again.
            if (note.fingering.isBlank() || note.fingeringAuto) { note.fingering = options[i][cursor].joinToString(",") { "${it.first + 1}:${it.second}" }; note.fingeringAuto = true }
            if (i > 0) cursor = back[i - 1][cursor]
        }
    }
}

/**
 * null, NaN (the average of an empty list) and infinity all become the default.
 */
private infix fun Double?.orDefault(value: Double): Double = if (this != null && this.isFinite()) this else value
