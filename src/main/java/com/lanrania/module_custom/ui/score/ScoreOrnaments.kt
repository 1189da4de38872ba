/*
 * Expands one score note into timed strokes for playback, applying an optional ornament drawn from
 * the `names` list. `strokes` returns a list of Stroke values, each with an offset and length in
 * ticks inside the note and the pitches to sound. The note's own duration is split among those
 * strokes.
 */
package com.lanrania.module_custom.ui.score

/** 装饰音：把 ScoreNote 展开为若干拨弦。 */
object ScoreOrnaments {
    /** 与 ornament 下标一一对应。 */
    val names = listOf("无装饰音", "颤音", "上波音", "下波音")

    data class Stroke(val offset: Int, val length: Int, val pitches: List<Int>)

    /** 展开为若干拨弦：颤音在原音时长内快速交替主/辅音；波音按音值 1/6 拆三拍。
     *  辅音越界或音符过短则抛错。 */
    fun strokes(n: ScoreNote, key: String, transpose: Int = 0): List<Stroke> {
        // The main pitch is the note's MIDI value in the given key, shifted by `transpose`.
        val mainPitch = n.midi(key) + transpose
        // Without an ornament, a single stroke covers the whole note, and the extra pitches are
        // transposed along with it.
        if (n.ornament == 0) return listOf(Stroke(0, n.ticks, listOf(mainPitch) + n.extraPitches.map { it + transpose }))
        // A trill gets one stroke per 60 ticks, clamped to 3..32, so 480 ticks gives 8 strokes.
        val parts = if (n.ornament == 1) (n.ticks / 60).coerceIn(3, 32) else 3
        if (n.ticks < parts) throw IllegalArgumentException("音符过短，无法演奏装饰音")
        // Ornament 3 puts the auxiliary pitch below the main one; the other ornaments put it
        // above.
        val aux = mainPitch + (if (n.ornament == 3) -n.ornamentInterval else n.ornamentInterval)
        if (mainPitch !in 0..127 || aux !in 0..127) throw IllegalArgumentException("装饰音超出 MIDI 音域")
        return (0 until parts).map { i ->
            val a = when {
                // Trill strokes split the note evenly; for 480 ticks in 8 parts, stroke i covers
                // 60*i to 60*(i+1).
                n.ornament == 1 -> n.ticks * i / parts
                i == 0 -> 0
                else -> (n.ticks / 6).coerceAtLeast(1) * i
            }
            // A mordent uses sixth-of-note units: 480 ticks gives 0-80 main, 80-160 auxiliary, and
            // 160-480 main.
            val b = when {
                n.ornament == 1 -> n.ticks * (i + 1) / parts
                i == 2 -> n.ticks
                else -> (n.ticks / 6).coerceAtLeast(1) * (i + 1)
            }
            // Even strokes play the main pitch and odd strokes the auxiliary, but the last stroke
            // always returns to the main pitch.
            Stroke(a, b - a, listOf(if (i % 2 == 0 || i == parts - 1) mainPitch else aux))
        }
    }
}
