/*
 * Describes a rhythm as base ticks, dot count and ScoreRatio layers.
 */
package com.lanrania.module_custom.ui.score

data class ScoreRhythmSpec(val base: Int = 240, val dots: Int = 0, val layers: List<ScoreRatio> = emptyList())
