/*
 * Represents one note of a numbered-notation score, with its pitch, duration, text, fingering,
 * technique and playback fields. midi() turns the pitch into a MIDI number in the key given by the
 * caller, using the key table in the companion. label() builds the display text on top of
 * accidentalLabel().
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

data class ScoreNote(
    var degree: Int = 1,           // 0=休止符 1-7=音位
    var octave: Int = 0,           // -1=低八 0=中 1=高八
    var alter: Int = 0,            // -1=降 0=本位 1=升
    var ticks: Int = 480,          // 时值（480=四分音符）
    var lyric: String = "",        // 主歌词（可空）
    var chord: String = "",        // 和弦名（如 "C"、"G7"，可空）
    var mark: String = "",         // 记号文字（如 "D.S."、"Fine"，可空）
    var id: String = UUID.randomUUID().toString(),
    var verses: MutableMap<Int, String> = mutableMapOf(),
    var extraPitches: MutableList<Int> = mutableListOf(), // 和弦附加音
    var paragraphBefore: Boolean = false,
    // 吉他指法辅助
    var pitchStep: String = "",      // C D E F G A B
    var pitchAlter: Int = 0,         // -1 降 +1 升
    var fingering: String = "",      // 指法
    var fingeringAuto: Boolean = false,
    // 乐器演奏技巧
    var technique: String = "",
    var techniqueInterval: Int = 2,  // 技巧的音程偏移
    // 鼓谱：非空表示该音为鼓点，可叠多个
    var drums: MutableList<Int> = mutableListOf(),
    // 该音 MIDI 力度
    var velocity: Int = 90,
    // 连音：null=普通音；非 null 表示该音为连音的一部分
    var tuplet: ScoreTuplet? = null,
    // 装饰音符号（0=无）及其音程偏移
    var ornament: Int = 0,
    var ornamentInterval: Int = 2,
    // 装饰音：小音符组
    var graces: MutableList<ScoreGrace> = mutableListOf(),
    // true=无升降时仍显示还原号（♮）
    var explicitNatural: Boolean = false,
    // 结构化和弦（可空）
    var chordSymbol: ScoreChord? = null,
    // 节奏型（可空）
    var rhythm: ScoreRhythmSpec? = null
) {
    /**
     * Degree indexes a major-scale semitone table, so it must be 0..7. Example: degree 5, key "G",
     * octave 0, alter 1 gives 60+7+7+0+1 = 75.
     */
    fun midi(key: String): Int = 60 + keyOffset(key) + intArrayOf(0,0,2,4,5,7,9,11)[degree] + octave * 12 + alter

    /** 当前临时变化升降号文字（无则空串） */
    fun accidentalLabel(): String {
        // A rest never shows an accidental, even when alter or explicitNatural is set.
        if (degree == 0) return ""
        return when {
            // The size of alter sets the repeat count, so 2 gives "♯♯". Any nonzero alter outranks
            // explicitNatural.
            alter > 0  -> "♯".repeat(alter)
            alter < 0  -> "♭".repeat(-alter)
            explicitNatural -> "♮"
            else       -> ""
        }
    }

    fun label(): String {
        val acc = accidentalLabel()
        val oc = when {
            octave > 0 -> "˙".repeat(octave)
            // The combining dot below goes after the degree digit, so it renders beneath it.
            octave < 0 -> "\u0323".repeat(-octave)
            else       -> ""
        }
        // Example: degree 3, alter -1, octave 1 gives "♭3˙".
        return "${acc}${degree}${oc}"
    }
    companion object {
        /**
         * The map is rebuilt on every call. Keys that are not listed, such as "A#", fall back to
         * 0.
         */
        fun keyOffset(key: String) = mapOf(
            "C" to 0, "D" to 2, "E" to 4, "F" to 5, "G" to 7, "A" to 9, "B" to 11,
            "Bb" to 10, "Eb" to 3, "Ab" to 8, "Db" to 1, "Gb" to 6, "Cb" to -1,
            "F#" to 6, "C#" to 1,
        )[key] ?: 0
    }
}
