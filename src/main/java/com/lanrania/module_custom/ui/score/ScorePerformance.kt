/*
 * Turns score note data into sound and drawing: technique keys map to labels, pitch offsets and
 * small marks, and drum pitches map to a synthesized waveform and a staff height. Drum drawing
 * uses ScoreRhythm.base(n) as the duration for notehead fill, stems and flag count, and
 * ScoreRhythm.dots(n) for dots. Each draw call makes its own Paint, so nothing is shared between
 * calls.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

object ScorePerformance {
    val techniques = linkedMapOf("" to "普通", "gou" to "勾", "tuo" to "托", "mo" to "抹", "pi" to "劈",
        "tiao" to "挑", "cuo" to "撮", "tremolo" to "摇指", "slideUp" to "上滑音",
        "slideDown" to "下滑音", "bend" to "按音", "vibrato" to "揉弦",
        "hammer" to "击弦", "pull" to "勾弦", "mute" to "闷音", "harmonic" to "泛音")
    val drumNames = linkedMapOf(36 to "底鼓", 38 to "军鼓", 42 to "闭镲", 46 to "开镲", 49 to "吊镲",
        51 to "叮叮镲", 45 to "低嗵鼓", 47 to "中嗵鼓", 50 to "高嗵鼓", 39 to "拍手", 37 to "边击", 54 to "铃鼓")
    /**
     * A note with no drum pitches is treated as pitch 36, so every caller gets at least one head
     * or sample.
     */
    fun drums(n: ScoreNote): List<Int> = n.drums.ifEmpty { listOf(36) }
    fun base(ticks: Int) = ScoreRhythm.base(ticks)
    fun flags(n: ScoreNote): Int = flags(ScoreRhythm.base(n))
    /**
     * Fewer base ticks give more flags: 60 or less gives 3, 61 to 120 gives 2, 121 to 240 gives 1,
     * and longer gives 0. For example, 90 ticks gives 2.
     */
    fun flags(ticks: Int): Int = if (base(ticks) <= 60) 3 else if (base(ticks) <= 120) 2 else if (base(ticks) <= 240) 1 else 0
    /**
     * Progress is clamped to 0..1 and scales the interval's magnitude, so slideDown with interval
     * 3 at progress 0.5 gives -1.5. Vibrato ignores progress and follows seconds at 5.5 Hz with
     * amplitude 0.3. Harmonic is a fixed 12, and unknown keys give 0.
     */
    fun offset(technique: String, interval: Int, progress: Double, seconds: Double) = when (technique) {
        "slideUp" -> abs(interval) * progress.coerceIn(0.0, 1.0); "slideDown" -> -abs(interval) * progress.coerceIn(0.0, 1.0)
        "bend" -> abs(interval).toDouble() * progress.coerceIn(0.0, 1.0)
        "pull" -> -abs(interval).toDouble() * progress.coerceIn(0.0, 1.0); "hammer" -> abs(interval) * progress.coerceIn(0.0, 1.0)
        "vibrato" -> 0.3 * sin(seconds * 2 * PI * 5.5); "harmonic" -> 12.0; else -> 0.0
    }
    // Synthesized percussion sample for a General MIDI drum pitch at time t (seconds)
    fun drumWave(pitch: Int, t: Double) = when (pitch) {
        // The phase term 1.6(1-e^(-30t)) adds 48e^(-30t) Hz to the base, so the tone starts at 96
        // Hz and settles to 48 Hz.
        35, 36 -> sin(2 * PI * (48 * t + 1.6 * (1 - exp(-30 * t)))) * exp(-12 * t)
        38, 39, 40 -> (sin(17389 * t + pitch) * sin(29173 * t + 3 * pitch) + sin(31871 * t)) * .5 * exp(-22 * t) + .25 * sin(360 * PI * t) * exp(-30 * t)
        // Frequency rises 13 Hz per pitch above 41, so 45 gives 132 Hz and 50 gives 197 Hz.
        // Pitches that are not listed fall to noise that decays at rate 55 for 42 and 44 and at
        // rate 7 otherwise.
        41, 43, 45, 47, 48, 50 -> sin(2 * PI * (80 + 13 * (pitch - 41)) * t) * exp(-10 * t)
        else -> (sin(17389 * t + pitch) * sin(29173 * t + 3 * pitch) + sin(31871 * t)) * .5 * exp(-t * (if (pitch != 42 && pitch != 44) 7 else 55))
    }
    fun drawDrum(canvas: Canvas, n: ScoreNote, x: Float, bottom: Float) {
        // The style is reset to FILL after each oval, so crosses, flags and dots keep the default
        // style.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF252019.toInt(); strokeWidth = 1.1f }
        // With degree 0, the note is drawn through the staff painter at a fixed "C" on a treble
        // staff, and no drum heads are drawn.
        if (n.degree == 0) { ScoreStaffPainter.note(canvas, n, "C", "treble", x, bottom); return }
        drums(n).forEach { pitch ->
            val y = drumY(pitch, bottom)
            // These pitches get an X head instead of an oval.
            if (pitch in listOf(42, 44, 46, 49, 51, 52, 55, 57, 59)) { canvas.drawLine(x - 4, y - 3, x + 4, y + 3, p); canvas.drawLine(x - 4, y + 3, x + 4, y - 3, p) }
            else { p.style = if (ScoreRhythm.base(n) >= 960) Paint.Style.STROKE else Paint.Style.FILL; canvas.drawOval(RectF(x - 4, y - 3, x + 4, y + 3), p); p.style = Paint.Style.FILL }
            // Every head's stem runs at x+4 to the same top, bottom-56, so several heads share one
            // stem line.
            if (ScoreRhythm.base(n) < 1920) canvas.drawLine(x + 4, y, x + 4, bottom - 56, p)
        }
        // Flags start at the stem top and step 5 px down each.
        repeat(flags(n)) { i -> canvas.drawLine(x + 4, bottom - 56 + i * 5, x + 11, bottom - 49 + i * 5, p) }
        repeat(ScoreRhythm.dots(n)) { i -> canvas.drawCircle(x + 12 + i * 4, bottom - 10, 1.3f, p) }
    }
    /**
     * Slides and bend draw a slanted line with a hook at its right end. d=1 makes slideDown
     * descend, and the other two rise.
     */
    fun drawTechnique(canvas: Canvas, n: ScoreNote, x: Float, y: Float) {
        if (n.technique.isBlank()) return
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF252019.toInt(); strokeWidth = 1.1f; textSize = 9f; textAlign = Paint.Align.CENTER }
        when (n.technique) {
            "slideUp", "slideDown", "bend" -> { val d = if (n.technique == "slideDown") 1 else -1; canvas.drawLine(x - 8, y - d * 4f, x + 8, y + d * 4f, p); canvas.drawLine(x + 8, y + d * 4f, x + 3, y + d * 4f, p); canvas.drawLine(x + 8, y + d * 4f, x + 6, y, p) }
            "hammer" -> canvas.drawText("H", x, y + 4, p); "pull" -> canvas.drawText("P", x, y + 4, p); "mute" -> canvas.drawText("P.M.", x, y + 4, p)
            "harmonic" -> canvas.drawText("◇", x, y + 4, p); "vibrato" -> canvas.drawText("∿∿", x, y + 4, p)
            "tremolo" -> repeat(3) { i -> canvas.drawLine(x - 7, y + i * 3f, x + 7, y - 5 + i * 3f, p) }
            else -> canvas.drawText(techniques[n.technique].orEmpty(), x, y + 4, p)
        }
    }
    /**
     * This is the height above the bottom line. For example, 50 gives 28, and any pitch that is
     * not listed, such as 42, gives 35.
     */
    fun drumY(pitch: Int, bottom: Float) = bottom - when (pitch) { 36, 35 -> 0; 38, 39, 40, 37 -> 14; 41, 43, 45 -> 7; 47, 48 -> 21; 50 -> 28; else -> 35 }
}
