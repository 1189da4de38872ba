/*
 * A problem found in a score, placed by part, bar and optional note id, that can be resolved to a
 * note address.
 */
package com.lanrania.module_custom.ui.score

data class ScoreIssue(
    val kind: String,
    val part: Int,
    val bar: Int,
    val noteId: String?,
    val message: String,
    val verse: Int = 1,
) {
    val id get() = "$kind:${noteId ?: "part$part-bar$bar"}:$verse:$message"
    fun address(p: ScoreProject): NoteAddress {
        val bars = p.parts().getOrNull(part)?.bars ?: p.bars
        bars.forEachIndexed { b, bar -> bar.notes.indexOfFirst { it.id == noteId }.takeIf { it >= 0 }?.let { return NoteAddress(b, it) } }
        // With no matching note, points at the clamped bar with note index -1.
        return NoteAddress(bar.coerceIn(0, bars.lastIndex), -1)
    }
}
