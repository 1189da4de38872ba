package com.lanrania.module_custom.ui.score

/** Mutable side, vertical offset and arch height for one span. */
data class ScoreSpanLayout(
    var side: Int = 0,
    var offsetY: Float = 0f,
    var arch: Float = 16f,
)
