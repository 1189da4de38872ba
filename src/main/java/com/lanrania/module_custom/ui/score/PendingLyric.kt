/*
 * Mutable lyric text with a verse (default 1), a bar and a note id.
 */
package com.lanrania.module_custom.ui.score

data class PendingLyric(var text: String = "", var verse: Int = 1, var bar: Int = 0, var noteId: String = "")
