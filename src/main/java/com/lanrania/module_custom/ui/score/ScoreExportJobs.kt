/*
 * Stores score export tasks as JSON under the app's files directory and runs them through
 * JobScheduler. Each task has a full record (id.json) with the project, and a lighter state file
 * (id.state) with the project emptied, which progress reports rewrite alone. load copies live
 * progress from the state file into a running task only when the run tokens match, and summary
 * falls back to the full record. Every public method synchronizes on the object, so file updates
 * within the process never interleave. A run goes enqueue, start, report, finish, with cancel,
 * retry and recover acting on the same records.
 */
package com.lanrania.module_custom.ui.score

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.UUID

object ScoreExportJobs {
    private fun file(context: Context, id: String): AtomicFile {
        // Only letters, digits and hyphens pass, so an id cannot add separators or dots to the
        // path; a UUID string passes, and anything else throws IllegalArgumentException.
        require(Regex("[a-zA-Z0-9-]+").matches(id))
        val dir = File(context.filesDir, "score_export_jobs").apply { mkdirs() }
        return AtomicFile(File(dir, "$id.json"))
    }

    private fun stateFile(context: Context, id: String): AtomicFile =
        AtomicFile(File(file(context, id).baseFile.parentFile, "$id.state"))

    // Progress snapshot written beside the task, without the project payload.
    private fun writeSummary(context: Context, task: ScoreExportTask) {
        val state = stateFile(context, task.id)
        val out = state.startWrite()
        try {
            out.write(Gson().toJson(task.copy(project = ScoreProject())).toByteArray())
            state.finishWrite(out)
        } catch (error: Exception) {
            state.failWrite(out)
            throw error
        }
    }

    @Synchronized
    fun summary(context: Context, id: String): ScoreExportTask =
        runCatching { stateFile(context, id).openRead().bufferedReader().use { Gson().fromJson(it, ScoreExportTask::class.java) } }.getOrElse { load(context, id).copy(project = ScoreProject()) }

    @Synchronized
    fun save(context: Context, task: ScoreExportTask) {
        // The old snapshot is removed first, so a failed write cannot leave a summary describing
        // an earlier version of the task.
        stateFile(context, task.id).delete()
        val file = file(context, task.id)
        val out = file.startWrite()
        try {
            out.write(Gson().toJson(task).toByteArray())
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
        // If only the snapshot fails, it is deleted and summary falls back to the full record;
        // non-IO exceptions still propagate.
        try { writeSummary(context, task) } catch (_: IOException) { stateFile(context, task.id).delete() }
    }

    @Synchronized
    fun load(context: Context, id: String): ScoreExportTask {
        val task = file(context, id).openRead().bufferedReader().use {
            Gson().fromJson(it, ScoreExportTask::class.java)
        }
        if (task.status == "running") {
            val live = runCatching { stateFile(context, id).openRead().bufferedReader().use { Gson().fromJson(it, ScoreExportTask::class.java) } }.getOrNull()
            // A snapshot left by an earlier run carries a different token and is ignored, keeping
            // the stored progress.
            if (live?.status == "running" && live.runToken == task.runToken) {
                task.progress = live.progress
                task.stage = live.stage
            }
        }
        return task
    }

    @Synchronized
    fun list(context: Context): List<ScoreExportTask> {
        // listFiles gives null when the directory does not exist yet, so this yields an empty
        // list; unreadable records are dropped and the newest come first.
        return (context.filesDir.resolve("score_export_jobs").listFiles().orEmpty())
            .filter { it.extension == "json" }
            .mapNotNull { runCatching { load(context, it.nameWithoutExtension) }.getOrNull() }
            .sortedByDescending { it.time }
    }

    @Synchronized
    fun summaries(context: Context): List<ScoreExportTask> {
        return (context.filesDir.resolve("score_export_jobs").listFiles().orEmpty())
            .filter { it.extension == "json" }
            .mapNotNull { runCatching { summary(context, it.nameWithoutExtension) }.getOrNull() }
            .sortedByDescending { it.time }
    }

    @Synchronized
    fun enqueue(context: Context, task: ScoreExportTask): String {
        task.project.validate()
        val existing = runCatching { load(context, task.id) }.getOrNull()
        // An existing record is never overwritten here, so recover and repeated calls keep the
        // stored state.
        if (existing == null) save(context, task)
        // A completed task whose output file still exists is not scheduled again.
        if (existing?.status == "complete" && File(existing.result).isFile) return task.id
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // One pending job per task: a second enqueue while one waits schedules nothing.
        if (scheduler.allPendingJobs.any {
                it.service == ComponentName(context, ScoreExportJobService::class.java) &&
                    it.extras.getString("task") == task.id
            }
        ) return task.id
        // Job ids are derived from the task id inside a fixed range; skip ids already pending.
        var jobId = task.id.hashCode() and 0x00FFFFFF or 0x3E000000
        while (scheduler.getPendingJob(jobId) != null) jobId++
        val args = PersistableBundle().apply { putString("task", task.id) }
        val job = JobInfo.Builder(
            jobId,
            ComponentName(context, ScoreExportJobService::class.java)
        ).setExtras(args).setPersisted(true).setMinimumLatency(1).setOverrideDeadline(1000).build()
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            // The saved record stays in place when scheduling is refused, so recover can retry it
            // later.
            throw IllegalStateException("系统未接受导出任务，请稍后重试")
        }
        return task.id
    }

    @Synchronized
    fun report(context: Context, id: String, progress: Int, stage: String, runToken: String? = null) {
        val task = summary(context, id)
        // A null runToken skips the token check; a token from an older start means a newer run
        // owns the task.
        if (task.status == "cancelled" || Thread.currentThread().isInterrupted ||
            runToken != null && task.runToken != runToken
        ) throw java.util.concurrent.CancellationException("导出已取消或已重新启动")
        // Values are clamped, so 150 is stored as 100 and -5 as 0; only the state file is
        // rewritten.
        task.progress = progress.coerceIn(0, 100)
        task.stage = stage
        writeSummary(context, task)
    }

    @Synchronized
    fun finish(context: Context, task: ScoreExportTask) {
        val latest = load(context, task.id)
        if (latest.status == "cancelled" || latest.runToken != task.runToken) {
            // A stale run's output is deleted only if it differs from the recorded result and sits
            // directly in score_exports.
            if (task.result.isNotBlank() && task.result != latest.result) {
                val resultFile = File(task.result)
                if (resultFile.canonicalFile.parentFile == File(context.filesDir, "score_exports").canonicalFile) {
                    resultFile.delete()
                }
            }
            return
        }
        save(context, task)
    }

    @Synchronized
    fun recover(context: Context) {
        list(context).forEach { task ->
            stateFile(context, task.id).delete()
            // Each snapshot is rebuilt from its full record, so a leftover state file cannot hold
            // progress from an interrupted run.
            runCatching { writeSummary(context, task) }
            if (task.status in listOf("queued", "running")) runCatching { enqueue(context, task) }.onFailure {
                // A task that cannot be rescheduled is marked failed, so it is not left showing as
                // queued or running.
                task.status = "failed"
                task.error = "恢复失败，请重试导出：${it.message}"
                save(context, task)
            }
        }
    }

    @Synchronized
    fun start(context: Context, id: String): ScoreExportTask? {
        val task = load(context, id)
        if (task.status == "cancelled" || task.status == "complete" && File(task.result).isFile) return null
        task.status = "running"
        task.stage = "准备"
        // A fresh token makes report and finish from any earlier run of this task throw or be
        // discarded.
        task.runToken = UUID.randomUUID().toString()
        save(context, task)
        return task
    }

    @Synchronized
    fun cancel(context: Context, id: String) {
        val task = load(context, id)
        // A job already executing is not stopped here; it sees the cancelled status at its next
        // report.
        if (task.status !in listOf("queued", "running")) return
        task.status = "cancelled"
        task.stage = "已取消"
        save(context, task)
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.allPendingJobs.filter {
            it.service == ComponentName(context, ScoreExportJobService::class.java) &&
                it.extras.getString("task") == id
        }.forEach { scheduler.cancel(it.id) }
    }

    @Synchronized
    fun retry(context: Context, id: String): String {
        val old = load(context, id)
        // Other statuses throw IllegalArgumentException; the copy gets a new id, so the old record
        // stays unchanged in the list.
        require(old.status in listOf("failed", "cancelled"))
        val task = old.copy(
            id = UUID.randomUUID().toString(), status = "queued", progress = 0,
            stage = "等待", error = "", time = System.currentTimeMillis(),
            result = "", pages = 0
        )
        return enqueue(context, task)
    }
}
