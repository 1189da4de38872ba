/*
 * Describes one catalog template; recommended is false unless it is given.
 */
package com.lanrania.module_custom.ui.score

internal data class ScoreTemplateSpec(
    val id: String,
    val legacyKey: String,
    val name: String,
    val category: String,
    val recommended: Boolean = false
)
