/*
 * Keeps undo and redo history for a ScoreProject as canonical JSON text, one bounded Stack per
 * direction. Callers push the state from before each edit, then undo or redo by passing the
 * current project, which moves onto the opposite stack while the stored text is parsed back with
 * Gson. Both stacks can also be exported and rebuilt whole or as deltas against a current text.
 */
package com.lanrania.module_custom.ui.score

import com.google.gson.Gson

/**
 * Older deltas are trimmed once they reach this count, so each stack holds at most 100 texts, head
 * included.
 */
internal const val MAX_HISTORY = 100
/**
 * Only delta text lengths count toward this cap; the full head text is not included.
 */
internal const val MAX_HISTORY_BYTES = 4 * 1024 * 1024

class ScoreHistory {
    private val undo = Stack()
    private val redo = Stack()
    private val gson = Gson()

    val canUndo get() = undo.head != null
    val canRedo get() = redo.head != null

    /**
     * Newest first: the head, then each older state in turn.
     */
    fun undoStates() = undo.texts().map { gson.fromJson(it, ScoreProject::class.java) }
    fun redoStates() = redo.texts().map { gson.fromJson(it, ScoreProject::class.java) }

    internal fun captureState() = State(undo.state(), redo.state())
    internal fun restoreState(state: State) {
        undo.restore(state.undo)
        redo.restore(state.redo)
    }
    internal fun undoDeltas(head: String) = undo.deltas(head)
    internal fun redoDeltas(head: String) = redo.deltas(head)
    internal fun restoreDeltas(head: String, previous: List<ScoreRecovery.Delta>, next: List<ScoreRecovery.Delta>) {
        // The first delta rebuilds the stack head from the current text; the rest become the older entries.
        fun state(deltas: List<ScoreRecovery.Delta>) =
            StackState(deltas.firstOrNull()?.apply(head), deltas.drop(1).asReversed())
        undo.restore(state(previous)); redo.restore(state(next))
    }

    /**
     * A new edit starts a new branch, so the redo states no longer apply.
     */
    internal fun pushCanonical(before: String) {
        undo.push(before)
        redo.clear()
    }

    fun restore(previous: List<ScoreProject>, next: List<ScoreProject>) {
        undo.clear()
        redo.clear()
        // Inputs are newest first, so they are pushed oldest first; for [C, B, A], A is pushed
        // first and C ends up as head.
        previous.take(MAX_HISTORY).asReversed().forEach { undo.push(ScoreRecovery.canonical(it)) }
        next.take(MAX_HISTORY).asReversed().forEach { redo.push(ScoreRecovery.canonical(it)) }
    }

    fun push(before: ScoreProject) {
        val snapshot = ScoreRecovery.canonical(before)
        pushCanonical(snapshot)
    }

    fun undo(current: ScoreProject): ScoreProject? {
        val before = undo.head ?: return null
        // The text is parsed before either stack changes, so a parse that throws leaves both
        // stacks untouched.
        val state = gson.fromJson(before, ScoreProject::class.java)
        redo.push(ScoreRecovery.canonical(current))
        undo.pop()
        return state
    }

    fun redo(current: ScoreProject): ScoreProject? {
        val after = redo.head ?: return null
        val state = gson.fromJson(after, ScoreProject::class.java)
        undo.push(ScoreRecovery.canonical(current))
        redo.pop()
        return state
    }

    // Keeps the newest text in full and older entries as deltas, bounded by count and total delta size.
    private class Stack {
        var head: String? = null
        val older = ArrayDeque<ScoreRecovery.Delta>()
        /**
         * Running sum of removed plus added lengths over older, kept in step by push, pop, the
         * trim loop and restore.
         */
        var cost = 0

        fun clear() { head = null; older.clear(); cost = 0 }
        fun push(value: String) {
            head?.let {
                // Built from the new value back to the old head, so applying it to the head gives
                // the previous text.
                val delta = ScoreRecovery.delta(value, it)
                older.addLast(delta)
                cost += delta.removed.length + delta.added.length
            }
            head = value
            // removeFirst drops the oldest delta; cost only counts older, so it reaches zero once
            // older is empty and the loop stops.
            while (older.size >= MAX_HISTORY || cost > MAX_HISTORY_BYTES) {
                val removed = older.removeFirst()
                cost -= removed.removed.length + removed.added.length
            }
        }
        fun pop(): String? {
            val value = head ?: return null
            // With no older delta, the stack becomes empty after this pop.
            head = older.removeLastOrNull()?.let { delta ->
                cost -= delta.removed.length + delta.added.length
                delta.apply(value)
            }
            return value
        }
        fun texts(): List<String> {
            var value = head ?: return emptyList()
            val out = mutableListOf(value)
            older.reversed().forEach { delta ->
                value = delta.apply(value)
                out.add(value)
            }
            return out
        }
        /**
         * The first delta turns current into head, and the rest follow newest first, matching what
         * restoreDeltas expects.
         */
        fun deltas(current: String) = head?.let { listOf(ScoreRecovery.delta(current, it)) + older.reversed() } ?: emptyList()
        fun state() = StackState(head, older.toList())
        fun restore(state: StackState) {
            head = state.head
            older.clear()
            older.addAll(state.older)
            cost = older.sumOf { it.removed.length + it.added.length }
        }
    }

    data class StackState(val head: String?, val older: List<ScoreRecovery.Delta>)
    data class State(val undo: StackState, val redo: StackState)
}
