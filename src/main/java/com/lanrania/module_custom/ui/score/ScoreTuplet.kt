/*
 * Spreads a tuplet's written length over actual slots; ticks returns the share of slot index, and
 * the rounded boundaries make the slots sum exactly to the whole.
 */
package com.lanrania.module_custom.ui.score

data class ScoreTuplet(
    val group: String = "",
    val actual: Int = 3,
    val normal: Int = 2,
    val base: Int = 240,
    val dots: Int = 0,
    val index: Int = 0
) {
    fun written() = ScoreRhythm.dotted(base, dots)
    fun boundary(index: Int) = (written() * normal.toLong() * index / actual).toInt()
    fun ticks() = boundary(index + 1) - boundary(index)
}
