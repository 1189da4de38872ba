/*
 * The EXPORT_RESULT page of ScoreFlowActivity: follows one export task (activity.exportTaskId,
 * else the newest one) by polling ScoreExportJobs.summary on its own thread while it is queued
 * or running, showing its stage and progress with 取消. A finished task offers 分享 (an ACTION_SEND
 * chooser carrying the ScoreFiles.uri content Uri) and 保存到… (the create-document picker, the
 * copy made on the worker); a failed or cancelled one shows its error with 重试, which follows the
 * new task. Below, the recent exports from ScoreExportJobs.summaries; tapping one shows it above.
 */
package com.lanrania.module_custom.ui.score

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class ScoreExportResultPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val worker = Executors.newSingleThreadExecutor()
    /** Runs the polling loop, so a cancel on the worker is not queued behind it. */
    private val poller = Executors.newSingleThreadExecutor()
    private var left = false
    private lateinit var current: LinearLayout
    private lateinit var recent: LinearLayout
    /** The progress views of the card shown for a queued or running task, updated in place. */
    private var bar: ProgressBar? = null
    private var stage: TextView? = null
    /** Task id and status the cards were last built for. */
    private var shownKey = ""
    private val labels = mapOf("queued" to "等待中", "running" to "导出中", "complete" to "已完成", "failed" to "导出失败", "cancelled" to "已取消")

    override fun view(): View = with(ScoreUi) {
        val column = activity.vertical()
        current = activity.vertical(0, 0)
        recent = activity.vertical(0, 0)
        column.addFull(current)
        column.addView(activity.sectionHeader("最近导出", 24, 8))
        column.addFull(recent)
        follow()
        activity.scroll(column)
    }

    /** Reads the shown task and the list, then again every 300 ms while the task is unfinished. */
    private fun follow() {
        val context = activity.applicationContext
        poller.execute {
            while (true) {
                val outcome = runCatching {
                    val all = ScoreExportJobs.summaries(context)
                    (activity.exportTaskId ?: all.firstOrNull()?.id)?.let { ScoreExportJobs.summary(context, it) } to all
                }
                activity.runOnUiThread { if (!left) show(outcome) }
                if (outcome.getOrNull()?.first?.status !in listOf("queued", "running")) return@execute
                try { Thread.sleep(300) } catch (_: InterruptedException) { return@execute }
            }
        }
    }

    private fun show(outcome: Result<Pair<ScoreExportTask?, List<ScoreExportTask>>>) = with(ScoreUi) {
        val context = activity
        val (task, all) = outcome.getOrElse {
            current.removeAllViews()
            current.addFull(context.infoCard("无法读取导出记录", it.message ?: "读取失败"))
            return
        }
        val key = "${task?.id}:${task?.status}"
        if (key == shownKey && task != null) {
            bar?.progress = task.progress
            stage?.text = "${task.stage} · ${task.progress}%"
            return
        }
        shownKey = key
        bar = null; stage = null
        current.removeAllViews()
        when (task?.status) {
            null -> current.addFull(context.infoCard("还没有导出记录", "在导出页选择格式后开始导出"))
            "queued", "running" -> current.addFull(context.card(16).apply {
                addView(context.text("正在导出 · ${task.format}", 15f, 0xFF1C1915.toInt(), true))
                addFull(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = task.progress; bar = this }, top = 10)
                addFull(context.text("${task.stage} · ${task.progress}%", 13f, 0xFF786F63.toInt()).also { stage = it }, top = 6)
                addFull(context.button("取消") { act { ScoreExportJobs.cancel(it, task.id); task.id } }, top = 12)
            })
            "complete" -> current.addFull(context.card(16).apply {
                val file = File(task.result)
                addView(context.text("导出完成 · ${task.format}", 15f, 0xFF1C1915.toInt(), true))
                addFull(context.text(file.name + if (task.pages > 0) "\n共 ${task.pages} 页" else "", 13f, 0xFF786F63.toInt()), top = 6)
                addFull(context.button("分享", true) { share(task) }, top = 12)
                addFull(context.button("保存到…") { save(file) }, top = 8)
            })
            else -> current.addFull(context.infoCard(labels[task.status] ?: task.status, task.error.ifBlank { task.stage }, "重试") {
                act { ScoreExportJobs.retry(it, task.id) }
            })
        }
        recent.removeAllViews()
        if (all.isEmpty()) recent.addFull(context.text("暂无", 13f, 0xFF786F63.toInt()))
        val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        all.forEach { item ->
            recent.addFull(context.card(12) { activity.exportTaskId = item.id; follow() }.apply {
                addView(context.text("${item.format} · ${labels[item.status] ?: item.status}", 14f, 0xFF1C1915.toInt()))
                addView(context.text(timeFormat.format(Date(item.time)) + "  " + File(item.result).name, 11f, 0xFF786F63.toInt()))
            }, top = 8)
        }
    }

    /** Runs a cancel or retry on the worker; the task id it returns becomes the shown one. */
    private fun act(action: (android.content.Context) -> String) {
        val context = activity.applicationContext
        worker.execute {
            val outcome = runCatching { action(context) }
            activity.runOnUiThread {
                if (left) return@runOnUiThread
                outcome.onSuccess { activity.exportTaskId = it; follow() }
                    .onFailure { Toast.makeText(activity, "操作失败：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun share(task: ScoreExportTask) {
        runCatching {
            val send = Intent(Intent.ACTION_SEND).setType(task.mime)
                .putExtra(Intent.EXTRA_STREAM, ScoreFiles.uri(activity, File(task.result)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, "分享导出文件"))
        }.onFailure { Toast.makeText(activity, "无法分享：${it.message}", Toast.LENGTH_LONG).show() }
    }

    private fun save(file: File) {
        activity.createDocument(file.name) { uri ->
            if (left) return@createDocument
            worker.execute {
                val outcome = runCatching {
                    activity.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
                }
                activity.runOnUiThread {
                    Toast.makeText(activity, if (outcome.isSuccess) "已保存到所选位置" else "保存失败：${outcome.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun leave() {
        left = true
        worker.shutdownNow()
        poller.shutdownNow()
    }
}
