/*
 * Models a lyric line with its verse number, kind label, raw text and a mutable token list.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

data class ScoreLyricLine(
    val id: String = UUID.randomUUID().toString(),
    val verse: Int = 1,
    var kind: String = "主歌",
    var raw: String = "",
    val tokens: MutableList<ScoreLyricToken> = mutableListOf()
) {
    /**
     * Each token is copied as well, so edits to the snapshot's tokens leave this line's tokens
     * unchanged, while the id stays the same.
     */
    fun snapshot(): ScoreLyricLine {
        return copy(tokens = tokens.map { it.snapshot() }.toMutableList())
    }
}
