/*
 * A named project snapshot whose updatedAt defaults to the epoch milliseconds at construction.
 */
package com.lanrania.module_custom.ui.score

data class ScoreCustomTemplate(
    val id: String,
    val name: String,
    val project: ScoreProject,
    val updatedAt: Long = System.currentTimeMillis()
)
