package com.lanrania.module_custom.ui.score

/** 乐谱多谱表组。 */
data class ScoreStaffGroup(var partIds: List<String> = emptyList(), var style: String = "brace", var offsetX: Float = 0f)
