/*
 * Models one lyric token with its text, linked note ids, language code and a skipped flag.
 */
package com.lanrania.module_custom.ui.score

import java.util.UUID

data class ScoreLyricToken(
    val id: String = UUID.randomUUID().toString(),
    var text: String = "",
    var noteIds: MutableList<String> = mutableListOf(),
    var language: String = "zh",
    var skipped: Boolean = false
) {
    /**
     * The note id list is copied into a new list, so the snapshot and this token do not share it.
     */
    fun snapshot(): ScoreLyricToken {
        return copy(noteIds = noteIds.toMutableList())
    }
}
