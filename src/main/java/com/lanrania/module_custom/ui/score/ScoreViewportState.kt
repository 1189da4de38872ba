package com.lanrania.module_custom.ui.score

// 可恢复的视口状态：缩放比例、锚点音符、锚点偏移和横向滚动比例。
data class ScoreViewportState(
    val zoom: Float = 1f,
    val noteId: String = "",
    val offset: Float = 0f,
    val horizontal: Float = 0f
)
