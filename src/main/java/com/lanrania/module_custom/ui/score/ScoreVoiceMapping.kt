/*
 * Holds the display and range settings for one score voice; every field except source can be
 * changed after creation.
 */
package com.lanrania.module_custom.ui.score

data class ScoreVoiceMapping(
    val source: Int = 0,
    var enabled: Boolean = true,
    var name: String = "",
    var instrument: String = "钢琴",
    var notation: String = "简谱",
    var clef: String = "treble",
    var low: Int = 12,
    var high: Int = 119,
    var transpose: Int = 0
)
