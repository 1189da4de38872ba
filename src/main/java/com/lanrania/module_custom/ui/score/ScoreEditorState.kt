/*
 * Holds an editor snapshot made of the project, its history state and baseline fingerprints.
 */
package com.lanrania.module_custom.ui.score

internal data class ScoreEditorState(
    val project: ScoreProject,
    val history: ScoreHistory.State,
    val baselines: List<String>
) {
    /**
     * Null disk text never conflicts; other text conflicts only if it matches no baseline and
     * differs from the project.
     */
    fun conflictsWith(diskCanonical: String?) =
        diskCanonical != null &&
            !baselines.contains(ScoreStorage.fingerprint(diskCanonical)) &&
            diskCanonical != ScoreRecovery.canonical(project)
}
