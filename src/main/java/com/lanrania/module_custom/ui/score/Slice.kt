/*
 * Holds a project and a scene together with a start-to-end float range.
 */
package com.lanrania.module_custom.ui.score

data class Slice(
    val p: ScoreProject,
    val scene: ScorePainter.Scene,
    val start: Float,
    val end: Float
)
