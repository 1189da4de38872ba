/*
 * Pairs a tempo offset with a bpm, defaulting to 0 and 80.
 */
package com.lanrania.module_custom.ui.score

data class ScoreTempoChange(
    val offset: Int = 0,
    val bpm: Int = 80
)
