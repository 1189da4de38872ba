/*
 * Snapshot bundle built on the caller thread and handed to the save function on the writer thread.
 */
package com.lanrania.module_custom.ui.score

internal data class ScoreSaveInput(
    val project: ScoreProject,
    val history: ScoreHistory.State,
    val canonical: String,
    val checkpoint: Boolean,
)
