/*
 * Builds the built-in templates from the legacy entries. Each gets an id prefixed with "legacy:"
 * and a category chosen by the first matching key or name test. Exactly three keys are marked as
 * recommended.
 */
package com.lanrania.module_custom.ui.score

internal object ScoreTemplateCatalog {
    val builtIns = ScoreLegacy.templates.entries.map { (key, name) ->
        val category = when {
            key == "piano_jianpu" -> "基础"
            key in listOf("vocal", "vocal_vocal", "piano_vocal") -> "声乐"
            key in listOf("guitar_vocal", "ukulele_vocal") -> "弹唱"
            name.contains("古筝") -> "民族"
            key.startsWith("piano") -> "键盘"
            key == "drum" -> "节奏"
            else -> "弦乐"
        }
        ScoreTemplateSpec(
            "legacy:$key",
            key,
            name,
            category,
            key in listOf("piano_jianpu", "vocal", "guitar_vocal")
        )
    }
}
