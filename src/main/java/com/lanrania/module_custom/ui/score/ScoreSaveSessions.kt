/*
 * Keeps one save queue per session key, for the whole process, guarded by the map itself.
 */
package com.lanrania.module_custom.ui.score

/** Process-scoped save queues, one per open editor session. */
internal object ScoreSaveSessions {
    private val sessions = LinkedHashMap<String, ScoreSaveQueue>()

    fun get(
        session: String,
        id: String,
        create: () -> ScoreSaveQueue,
    ): ScoreSaveQueue = synchronized(sessions) {
        // A stored queue is reused only for the same project id; otherwise a new queue replaces it
        // under the same key.
        sessions[session]?.takeIf { it.projectId == id }
            ?: create().also { sessions[session] = it }
    }

    /**
     * Dropping the entry makes the next get for this session create a fresh queue.
     */
    fun forget(session: String) {
        synchronized(sessions) { sessions.remove(session) }
    }
}
