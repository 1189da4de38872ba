/*
 * Locates one note by part, bar and note index, plus start and end values.
 */
package com.lanrania.module_custom.ui.score

data class ScoreCursor(
    val part: Int,
    val bar: Int,
    val note: Int,
    val start: Double,
    val end: Double
)
