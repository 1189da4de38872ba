/*
 * Pairs a score project with the painted scene drawn from it.
 */
package com.lanrania.module_custom.ui.score

data class ScoreSceneFrame(
    val project: ScoreProject,
    val scene: ScorePainter.Scene
)
