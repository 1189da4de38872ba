/*
 * Converts grace notes between the text form typed by the user and ScoreGrace lists, and sizes
 * their horizontal spacing from the host ScoreNote's width. It also derives the ticks the host
 * note gives up to them and checks the limits they must meet. The natural method sets an explicit
 * natural on a host note. Parsing and text formatting are inverses over degree, accidental and
 * octave marks, while validate rechecks the same ranges on stored data.
 */
package com.lanrania.module_custom.ui.score

import kotlin.math.max
import kotlin.math.min

internal object ScoreGraceNotes {
    // Tokens are separated by whitespace; "+" joins a grace chord, ' raises and , lowers the octave
    fun parse(value: String, key: String = "C"): List<ScoreGrace> {
        if (value.isBlank()) return mutableListOf()
        val tokens = value.trim().split(Regex("\\s+"))
        require(tokens.size <= 16) { "最多 16 个倚音，用空格分隔" }
        return tokens.map { token ->
            if (token.contains('+')) {
                // Each "+" part is reparsed and must yield exactly one grace, so an empty part as
                // in "6++7" makes single() throw; the first part stays the grace and the rest
                // become MIDI pitches.
                val parts = token.split("+").map { parse(it, key).single() }
                require(parts.size <= 8)
                parts.first().copy(extraPitches = parts.drop(1).map { it.note().midi(key) })
            } else {
                val m = Regex("([#b♯♭♮]?)([1-7])([',]{0,4})").matchEntire(token)
                    ?: error("示例：6 7 或 #4 5'；逗号降低八度，不支持休止符")
                // For example "#4'" gives degree 4, alter 1 and octave 1, and "5,," gives degree 5
                // with octave -2.
                val (accidental, digit, marks) = m.destructured
                require(!(marks.contains('\'') && marks.contains(','))) { "同一倚音不能同时升降八度" }
                ScoreGrace(
                    degree = digit.toInt(),
                    octave = marks.count { it == '\'' } - marks.count { it == ',' },
                    alter = when (accidental) { "#", "♯" -> 1; "b", "♭" -> -1; else -> 0 },
                    explicitNatural = accidental == "♮"
                )
            }
        }.toMutableList()
    }
    /**
     * Extra MIDI pitches are set onto fresh ScoreNotes so they print with the same degree,
     * accidental and octave marks as the main grace: octave 2 prints "''" and octave -1 prints
     * ",".
     */
    fun text(n: ScoreNote, key: String = "C") = n.graces.joinToString(" ") { g ->
        (listOf(g.note()) + (g.extraPitches ?: emptyList()).map { ScoreNote().also { t -> ScoreEditing.setPitch(t, it, key) } })
            .joinToString("+") { x -> x.accidentalLabel() + x.degree + "'".repeat(x.octave.coerceAtLeast(0)) + ",".repeat((-x.octave).coerceAtLeast(0)) }
    }
    fun natural(n: ScoreNote, key: String, notation: String) {
        require(n.degree > 0 && notation in listOf("简谱", "五线谱")) { "还原号用于简谱或五线谱发声音符" }
        if (notation == "五线谱") {
            val p = ScoreSpelling.pitch(n.midi(key), key, n)
            // On the staff, the note is respelled and its accidental is subtracted from the MIDI
            // pitch, so a spelled F sharp becomes F; in jianpu only alter and the spelled step are
            // cleared.
            ScoreEditing.setPitch(n, n.midi(key) - p.alter, key)
            n.pitchStep = p.step; n.pitchAlter = 0
        } else { n.alter = 0; n.pitchStep = "" }
        n.explicitNatural = true
        if (n.fingeringAuto) n.fingering = ""
    }
    // Horizontal spacing per grace note, shrunk to fit the available width when it is finite
    fun step(n: ScoreNote, width: Float = Float.POSITIVE_INFINITY): Float {
        // For example, 4 graces give min(24, 60) = 24, while 16 graces give 240 / 16 = 15.
        val preferred = min(24f, 240f / n.graces.size.coerceAtLeast(1))
        if (!width.isFinite()) return preferred
        if (n.graces.isEmpty()) return preferred
        // For example, width 100, host width 34 and 4 graces give 66 / 4 = 16.5, which is below 24
        // and so is used.
        return min(preferred, ((width - hostWidth(n)).coerceAtLeast(0f)) / n.graces.size)
    }
    /**
     * Double accidentals widen the host to 54; a base of 960 adds 32 + 24 plus 4 per dot.
     */
    fun hostWidth(n: ScoreNote) = max(
        if (kotlin.math.abs(n.alter) == 2) 54f else 34f,
        if (ScoreRhythm.base(n) >= 960) 32f + (ScoreRhythm.base(n) / 480 * 12) + ScoreRhythm.dots(n) * 4 else 34f
    )
    fun prefixWidth(n: ScoreNote, width: Float = Float.POSITIVE_INFINITY) = n.graces.count { it.after != true } * step(n, width)
    fun suffixWidth(n: ScoreNote, width: Float = Float.POSITIVE_INFINITY) = n.graces.count { it.after == true } * step(n, width)
    fun placementLabel(n: ScoreNote) = when {
        n.graces.all { it.after == true } -> "后倚音"
        n.graces.all { it.after != true } -> "前倚音"
        else -> "前后混合倚音"
    }
    // Ticks taken from the host note for its graces: a quarter of its length, at most 120
    fun stolenTicks(n: ScoreNote) = if (n.graces.isEmpty()) 0 else min(n.ticks / 4, 120)
    fun validate(n: ScoreNote, key: String, notation: String, links: List<ScoreLink>, knownTied: Boolean? = null) {
        require(n.graces.size <= 16) { "每个主音最多 16 个倚音" }
        if (n.graces.isEmpty()) return
        // A known tie state lets the caller skip the scan over all links.
        val tied = knownTied ?: links.any { it.kind == "tie" && (it.start == n.id || it.end == n.id) }
        require(n.degree > 0 && notation != "节奏谱" && n.ornament == 0 && n.technique.isBlank() && !tied) { "倚音用于有音高谱；请先移除主音的装饰音、演奏技法或延音线" }
        // Each grace needs at least one stolen tick, and the host keeps some; with 8 ticks only 2
        // are stolen, so at most 2 graces fit.
        require(stolenTicks(n) >= n.graces.size && stolenTicks(n) < n.ticks) { "主音过短，无法容纳前倚音" }
        n.graces.forEach {
            require(it.degree in 1..7 && it.octave in -4..4 && it.alter in -2..2 && it.base in listOf(60, 120, 240)) { "倚音参数无效" }
            // At most 7 extra pitches are allowed, giving a chord of 8 with the main grace.
            val pitch = it.note().midi(key); require(pitch in 12..119) { "倚音音高超出支持范围" } ; require((it.extraPitches ?: emptyList()).let { extras -> extras.size <= 7 && extras.all { extra -> extra in 12..119 } }) { "倚音和弦最多 8 音，音域 12–119" }
        }
    }
}
