/*
 * Checks whether a score project matches a search query by a case-insensitive substring test over
 * its text fields and tags.
 */
package com.lanrania.module_custom.ui

import com.lanrania.module_custom.ui.score.ScoreProject

fun scoreMatches(project: ScoreProject, query: String): Boolean {
    val keyword = query.trim()
    // A query that is blank after trimming matches every project, e.g. "  " returns true.
    if (keyword.isEmpty()) return true
    return listOf(
        project.title,
        project.subtitle,
        project.lyricist,
        project.composer,
        project.arranger,
        project.key,
        project.template,
        project.folder,
        project.sourceName
    ).plus(project.tags).any { it.contains(keyword, ignoreCase = true) }
}
