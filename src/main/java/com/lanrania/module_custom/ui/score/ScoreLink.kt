package com.lanrania.module_custom.ui.score

/** Slur / tie connection by note id. */
data class ScoreLink(
    var start: String = "",    // note id
    var end: String = "",
    var kind: String = "slur", // "slur" | "tie"
    var verse: Int? = null,
    var layout: ScoreSpanLayout? = null,
)
