/*
 * Runs score exports as platform jobs, with one worker thread per job id. Each thread loads its
 * task from ScoreExportJobs and runs ScoreFiles.export with progress reported back. It then writes
 * the outcome into the task and passes the task to ScoreExportJobs.finish. onStopJob interrupts
 * the thread, and an interrupted export goes back to queued instead of failed.
 */
package com.lanrania.module_custom.ui.score

import android.app.job.JobParameters
import android.app.job.JobService
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class ScoreExportJobService : JobService() {
    /**
     * Maps each job id to its worker so onStopJob can find and interrupt it.
     */
    private val threads = ConcurrentHashMap<Int, Thread>()

    override fun onStartJob(params: JobParameters): Boolean {
        val worker = Thread {
            // Passed to jobFinished as the reschedule request.
            var reschedule = false
            try {
                // A null task ends the thread before any export, but the finally block still calls
                // jobFinished without a reschedule.
                val task = ScoreExportJobs.start(this, params.extras.getString("task")!!) ?: return@Thread
                try {
                    val export = ScoreFiles.export(
                        this,
                        task.project,
                        task.format,
                        task.lyrics,
                        task.chords,
                        task.numbers,
                        task.options
                    ) { progress, stage ->
                        ScoreExportJobs.report(this, task.id, progress.toInt(), stage, task.runToken)
                    }
                    task.result = export.file.absolutePath
                    task.mime = export.mime
                    task.pages = export.pages
                    task.status = "complete"
                    task.progress = 100
                    task.stage = "完成"
                } catch (cause: Exception) {
                    // An interrupted thread means the stop came from onStopJob, so the task is
                    // requeued and a reschedule is requested.
                    if (Thread.currentThread().isInterrupted) {
                        task.status = "queued"
                        reschedule = true
                    } else {
                        task.status = "failed"
                        task.error = cause.message ?: "导出失败"
                    }
                }
                ScoreExportJobs.finish(this, task)
            } catch (cause: Exception) {
                // Errors raised outside the export, such as from start or finish, request a
                // reschedule only when they are IOExceptions.
                reschedule = cause is IOException
            } finally {
                // The two-argument remove drops the entry only while it still maps to this thread.
                threads.remove(params.jobId, Thread.currentThread())
                // An interrupted worker skips jobFinished, because onStopJob returning true
                // already asks the system to reschedule.
                if (!Thread.currentThread().isInterrupted) jobFinished(params, reschedule)
            }
        }
        threads[params.jobId] = worker
        worker.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        threads.remove(params.jobId)?.interrupt()
        return true
    }
}
