/*
 * Holds a scan result: a list of projects and a list of corrupt-project records.
 */
package com.lanrania.module_custom.ui.score

data class ScoreLibraryScan(
    val projects: List<ScoreProject>,
    val corrupt: List<ScoreCorruptProject>,
)
