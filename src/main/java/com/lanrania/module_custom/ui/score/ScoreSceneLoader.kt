/*
 * Runs score layout builds on a background executor and hands only the newest result back through
 * the deliver callback. A generation counter is shared by submit, cancel and the worker task. Each
 * new submit or cancel raises it, so older builds hit CancellationException at their checkActive
 * calls and end quietly. The result is checked against the generation once before posting and
 * again inside the posted block, so complete runs at most once per build and only for the latest
 * one.
 */
package com.lanrania.module_custom.ui.score

import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** Cancels stale work so only the latest submitted build is delivered. */
class ScoreSceneLoader(
    private val executor: Executor = pool,
    private val deliver: (() -> Unit) -> Unit = { main.post(it) },
    private val build: (ScoreProject, () -> Unit) -> ScorePainter.Scene = { project, check ->
        ScoreLayout.scene(project, check).also {
            // These checks let a superseded build stop between layout and indexing, before doing
            // further work.
            check()
            it.index(project)
            check()
        }
    },
) {
    private val generation = AtomicLong()
    private var task: FutureTask<Unit>? = null

    fun cancel() {
        // Raising the generation first means a running build fails its next checkActive even if it
        // never sees the interrupt.
        generation.incrementAndGet()
        task?.let { old ->
            old.cancel(true)
            (executor as? ThreadPoolExecutor)?.remove(old)
        }
        task = null
    }

    fun submit(project: ScoreProject, complete: (Result<ScoreSceneFrame>) -> Unit) {
        cancel()
        val token = generation.get()
        // The worker reads only this snapshot, which is taken on the calling thread before the
        // task is queued.
        val snapshot = project.snapshot()
        val next = FutureTask {
            val result = try {
                checkActive(token)
                val frame = ScoreSceneFrame(snapshot, build(snapshot) { checkActive(token) })
                checkActive(token)
                Result.success(frame)
            } catch (e: CancellationException) {
                // A cancelled build returns without delivering anything, so complete is never
                // called for it.
                return@FutureTask
            } catch (e: Exception) {
                Result.failure(e)
            }
            if (generation.get() == token) deliver {
                // This check catches a submit or cancel that happens after posting but before the
                // posted block runs.
                if (generation.get() == token) { task = null; complete(result) }
            }
        }
        task = next
        executor.execute(next)
    }

    private fun checkActive(token: Long) {
        if (generation.get() != token || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        /**
         * One background worker thread runs builds one at a time from an unbounded queue, and it
         * exits after ten idle seconds.
         */
        private val pool = ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue(),
            { runnable -> Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); runnable.run() }, "score-layout").apply { isDaemon = true } },
        ).apply { allowCoreThreadTimeOut(true) }
    }
}
