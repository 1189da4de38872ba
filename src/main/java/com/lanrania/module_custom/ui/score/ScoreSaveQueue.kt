/*
 * Submit snapshots state on the caller, replaces the single pending request under the lock, and
 * starts drain on the executor only when none is running. Drain takes pending requests one at a
 * time until none remain, runs save outside the lock, and posts each outcome through deliver. Only
 * a delivery whose version still equals the newest submitted version notifies and flushes waiters.
 * All fields except lastCommittedCanonical are read and written only under lock.
 */
package com.lanrania.module_custom.ui.score

import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One optimistic save slot per score:
 *
 * - User actions are converted into project/history snapshots on the caller
 *   thread, then persisted on one app-wide writer thread.
 * - When several actions happen during a slow write, only the newest logical
 *   state is queued.
 * - A non-checkpoint supersede must not erase a pending checkpoint intent;
 *   the newest body carries it.
 * - Late callbacks are ignored by their monotonic request version.
 */
internal class ScoreSaveQueue(
    val projectId: String,
    initialCanonical: String?,
    private val save: (ScoreSaveInput) -> ScoreSaveResult,
    private val executor: Executor = worker,
    private val deliver: ((() -> Unit) -> Unit) = { action -> main.post { action() } },
) {
    private data class Request(
        val version: Long,
        val input: ScoreSaveInput,
        val notify: (Result<ScoreSaveResult>) -> Unit,
    )

    private val lock = Any()
    // Bumped on every submit; a delivery is acted on only if no newer submit has happened since.
    private var version = 0L
    private var pending: Request? = null
    private val waiters = ArrayList<(Boolean) -> Unit>()
    // True from the launching submit until drain finds nothing pending, so each queue has at most
    // one drain loop.
    private var running = false
    // Set to the body being written; drain sets it to null when it finds nothing left to take.
    private var writingCanonical: String? = null

    /** Last write known durable. */
    @Volatile
    var lastCommittedCanonical: String? = initialCanonical
        private set

    /**
     * Fingerprints of the canonical bodies that are already written or
     * queued: latest committed, in-flight and newest pending body;
     * intermediate bodies may be skipped because the newest pending write
     * supersedes them.
     */
    fun recoveryBaselines(): List<String> = synchronized(lock) {
        // Example: committed A, writing B, pending B gives [A, B] before fingerprinting.
        listOfNotNull(lastCommittedCanonical, writingCanonical, pending?.input?.canonical)
    }.distinct().map(ScoreStorage::fingerprint)

    /**
     * @param afterSave called with the save outcome once the newest queued
     * request is delivered. It is registered under the same lock as the
     * pending request, so an already-running worker can never clear `pending`,
     * deliver, and then miss a following waiter.
     */
    fun submit(
        project: ScoreProject,
        history: ScoreHistory,
        canonical: String,
        checkpoint: Boolean,
        notify: (Result<ScoreSaveResult>) -> Unit,
        afterSave: ((Boolean) -> Unit)? = null,
    ) {
        // Snapshots are taken before locking, so copying never blocks the worker's short locked
        // sections.
        val input = ScoreSaveInput(project.snapshot(), history.captureState(), canonical, checkpoint)
        val launch = synchronized(lock) {
            require(project.id == projectId)
            version += 1
            val request = Request(
                version = version,
                input = input.copy(checkpoint = input.checkpoint || pending?.input?.checkpoint == true),
                notify = notify,
            )
            pending = request
            if (afterSave != null) waiters += afterSave
            // While a drain is running it will pick up this pending request on its next loop, so
            // no new task is queued.
            if (running) false else { running = true; true }
        }
        if (launch) executor.execute(::drain)
    }

    private fun drain() {
        while (true) {
            val request = synchronized(lock) {
                val take = pending
                pending = null
                writingCanonical = take?.input?.canonical
                // Clearing running in the same locked block as the empty check means any later
                // submit sees running false and launches a new drain.
                if (take == null) { running = false; return }
                take
            }
            val result = try {
                Result.success(save(request.input))
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Written after every successful save, even when a newer request has already replaced
            // this one.
            if (result.isSuccess) lastCommittedCanonical = request.input.canonical
            deliver {
                val requestWaiters = synchronized(lock) {
                    // Stale deliveries return without notifying and leave waiters for the newest
                    // request's delivery; if that newest save failed, waiters receive false.
                    if (request.version != version) return@deliver
                    waiters.toList().also { waiters.clear() }
                }
                request.notify(result)
                requestWaiters.forEach { it(result.isSuccess) }
            }
        }
    }

    companion object {
        /**
         * Deliveries are posted to the main looper by default.
         */
        private val main = Handler(Looper.getMainLooper())
        /**
         * One thread shared by all queues, so saves for different scores run one after another;
         * daemon status keeps it from holding the process open.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread({
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "score-save").apply { isDaemon = true }
        }
    }
}
