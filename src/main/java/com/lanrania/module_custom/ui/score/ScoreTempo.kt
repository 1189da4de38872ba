/*
 * Holds a bpm and a beats-per-unit meter starting at a tick.
 */
package com.lanrania.module_custom.ui.score

data class ScoreTempo(val tick: Int, val bpm: Int, val beats: Int, val unit: Int)
