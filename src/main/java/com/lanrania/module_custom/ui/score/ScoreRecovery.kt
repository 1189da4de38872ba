/*
 * Saves a score project as a crash-recovery journal and reads it back later. encode packs the
 * current project, a checkpoint fingerprint and bounded undo/redo delta chains into JSON bytes.
 * writePrepared stores those bytes atomically under ScoreStorage.lock. recover and recoverHead
 * read the same file and return null when any check fails. Each delta is a text edit over the
 * canonical encoding of a project; delta builds it and Delta.apply replays it.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest

class ScoreRecovery(private val context: Context) {
    private val gson = Gson()
    private val directory = File(context.filesDir, "score_recovery").apply { mkdirs() }

    /**
     * A single edit that replaces `removed` at offset `prefix` with `added`. apply throws
     * IllegalArgumentException unless `removed` sits exactly at that offset, so a delta replayed
     * against the wrong state fails instead of producing wrong text.
     */
    data class Delta(val prefix: Int, val removed: String, val added: String) {
        fun apply(source: String): String {
            require(prefix >= 0 && prefix + removed.length <= source.length)
            require(source.regionMatches(prefix, removed, 0, removed.length))
            return source.substring(0, prefix) + added + source.substring(prefix + removed.length)
        }
    }

    data class Journal(
        val version: Int = 1,
        val checkpoint: String,
        val head: String,
        val undo: List<Delta>,
        val redo: List<Delta>
    )

    fun write(project: ScoreProject, checkpoint: ScoreProject, history: ScoreHistory) =
        writePrepared(project.id, encode(project, checkpoint, history))

    internal fun encode(
        project: ScoreProject,
        checkpoint: ScoreProject,
        history: ScoreHistory
    ): ByteArray {
        project.validate()
        /**
         * Only the checkpoint's fingerprint is stored, so it must belong to the same project.
         */
        require(project.id == checkpoint.id)
        /**
         * History deltas are taken relative to this canonical text, not the Gson head, and recover
         * replays them from canonical(head) in the same way.
         */
        val head = canonical(project)
        /**
         * Undo and redo share one budget of removed plus added characters, and undo is trimmed
         * first, so redo gets only what undo leaves.
         */
        var remaining = MAX_HISTORY_BYTES
        // Keeps up to 100 deltas in order, stopping at the first one that no longer fits the shared size budget.
        fun chain(items: List<Delta>): List<Delta> {
            val kept = mutableListOf<Delta>()
            for (delta in items.take(MAX_HISTORY)) {
                val size = delta.removed.length + delta.added.length
                // Breaking instead of skipping keeps the chain contiguous, because each delta
                // applies to the state the one before it produced.
                if (size > remaining) break
                kept += delta
                remaining -= size
            }
            return kept
        }
        val journal = Journal(
            checkpoint = fingerprint(checkpoint),
            head = gson.toJson(project),
            undo = chain(history.undoDeltas(head)),
            redo = chain(history.redoDeltas(head))
        )
        return gson.toJson(journal).toByteArray(Charsets.UTF_8)
    }

    internal fun writePrepared(id: String, bytes: ByteArray) =
        synchronized(ScoreStorage.lock) {
            // Checks for storage room for the exact byte count before any file is opened.
            ScoreStorage.requireWritable(context, bytes.size.toLong())
            val atomic = file(id)
            val stream = atomic.startWrite()
            try {
                stream.write(bytes)
                atomic.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial file so the previous journal stays intact, and
                // the error is then rethrown.
                atomic.failWrite(stream)
                throw e
            }
        }

    /**
     * Returns null on any failure: a missing file, bad JSON, a wrong version, an invalid project,
     * a mismatched id or checkpoint, or a chain that does not replay.
     */
    fun recover(
        checkpoint: ScoreProject,
        restoreHistory: Boolean = true
    ): Pair<ScoreProject, ScoreHistory>? = runCatching {
        val json = synchronized(ScoreStorage.lock) {
            file(checkpoint.id).openRead().bufferedReader().use { it.readText() }
        }
        val journal = gson.fromJson(json, Journal::class.java)
        require(journal.version == 1)
        val head = gson.fromJson(journal.head, ScoreProject::class.java)
        head.validate()
        require(head.id == checkpoint.id)
        // The checkpoint must match either the recorded checkpoint or the stored head.
        require(listOf(journal.checkpoint, fingerprint(head)).contains(fingerprint(checkpoint)))
        val canonical = canonical(head)
        // Matches encode's shared budget, so a chain that encode wrote always passes. Using a Long
        // keeps the running sum from overflowing.
        var remaining = MAX_HISTORY_BYTES.toLong()
        // Replays a chain one step at a time from the canonical head. Every intermediate state
        // must parse and validate as the same project.
        fun validateStates(start: String, deltas: List<Delta>) {
            require(deltas.size <= MAX_HISTORY)
            var state = start
            deltas.forEach {
                remaining -= it.removed.length.toLong() + it.added.length
                require(remaining >= 0)
                state = it.apply(state)
                val project = gson.fromJson(state, ScoreProject::class.java)
                project.validate()
                require(project.id == head.id)
            }
        }
        val history = ScoreHistory()
        // When restoreHistory is false, the chains are not checked and an empty history is
        // returned.
        if (restoreHistory) {
            validateStates(canonical, journal.undo)
            validateStates(canonical, journal.redo)
            history.restoreDeltas(canonical, journal.undo, journal.redo)
        }
        head to history
    }.getOrNull()

    fun recoverHead(id: String): ScoreProject? = runCatching {
        val json = synchronized(ScoreStorage.lock) {
            file(id).openRead().bufferedReader().use { it.readText() }
        }
        val journal = gson.fromJson(json, Journal::class.java)
        // Only the chain lengths are checked here. The deltas are not replayed, so a journal with
        // unusable history still yields its head.
        require(journal.version == 1 && journal.undo.size <= MAX_HISTORY && journal.redo.size <= MAX_HISTORY)
        val project = gson.fromJson(journal.head, ScoreProject::class.java)
        project.validate()
        require(project.id == id)
        project
    }.getOrNull()

    private fun file(id: String): AtomicFile {
        // Ids may hold only 1 to 64 ASCII letters, digits and hyphens, so the file name cannot
        // contain a path separator or a dot.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")))
        return AtomicFile(File(directory, "$id.json"))
    }

    companion object {
        private val sharedGson = Gson()

        fun canonical(project: ScoreProject): String =
            ScoreCanonical.encode(project)

        /**
         * Gives the lowercase hex SHA-256 of the canonical UTF-8 text, so two projects with equal
         * canonical encodings get the same string.
         */
        fun fingerprint(project: ScoreProject): String =
            MessageDigest.getInstance("SHA-256")
                .digest(canonical(project).toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /**
         * Removes the common prefix and suffix. For example, "abcd" to "axd" gives prefix 1 and
         * suffix 1, so Delta(1, "bc", "x"), and applying it to "abcd" yields "axd".
         */
        fun delta(from: String, to: String): Delta {
            val max = minOf(from.length, to.length)
            var prefix = 0
            while (prefix < max && from[prefix] == to[prefix]) prefix++
            var suffix = 0
            // Bounding by max - prefix stops the suffix from overlapping the prefix. For example,
            // "aa" to "aaa" gives prefix 2 and suffix 0, so removed is "" and added is "a".
            while (suffix < max - prefix && from[from.lastIndex - suffix] == to[to.lastIndex - suffix]) suffix++
            return Delta(
                prefix,
                from.substring(prefix, from.length - suffix),
                to.substring(prefix, to.length - suffix)
            )
        }
    }
}
