/*
 * Groups a name, labelled ScoreProject parts, warnings and a source path that defaults to empty.
 */
package com.lanrania.module_custom.ui.score

data class ImportedScore(
    val name: String,
    val parts: List<Pair<String, ScoreProject>>,
    val warnings: List<String>,
    val sourcePath: String = ""
)
