/*
 * The EXPORT page of ScoreFlowActivity: for the work activity.projectId it picks the format (the
 * names ScoreFiles.export takes), the content flags and the ScoreExportOptions, then hands a
 * ScoreExportTask to ScoreExportJobs.enqueue and opens EXPORT_RESULT on it, where progress, share
 * and save follow. Bars are entered 1-based. The option limits are ScoreFiles.export's own: a value
 * out of range fails the job with its message, shown on the result page. The work is read and the
 * task enqueued on the page's worker; a refusal shows as a Toast.
 */
package com.lanrania.module_custom.ui.score

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.util.concurrent.Executors

class ScoreExportPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val formats = listOf("PDF", "长图", "MusicXML", "MIDI", "WAV", "工程 JSON")
    private val worker = Executors.newSingleThreadExecutor()
    private var left = false
    private var format = 0
    /** lyrics, chords, bar numbers. */
    private val content = booleanArrayOf(true, true, true)
    /** allParts, fullScore, pageNumbers, title, authors, tempo. */
    private val shown = booleanArrayOf(true, true, true, true, true, true)

    override fun view(): View = with(ScoreUi) {
        val column = activity.vertical()
        column.addFull(activity.text("正在读取作品…", 14f, 0xFF786F63.toInt()))
        val id = activity.projectId
        worker.execute {
            val outcome = runCatching { ScoreRepository(activity).load(id ?: error("没有选择作品")) }
            activity.runOnUiThread {
                if (left) return@runOnUiThread
                column.removeAllViews()
                outcome.onSuccess { form(column, it) }.onFailure { column.addFull(activity.infoCard("无法读取作品", it.message ?: "读取失败")) }
            }
        }
        activity.scroll(column)
    }

    private fun form(column: LinearLayout, project: ScoreProject) = with(ScoreUi) {
        val context = activity
        column.addFull(context.infoCard(project.title, "${project.parts().size} 个声部 · ${project.bars.size} 小节"))
        column.addView(context.sectionHeader("格式", 20, 8))
        column.addFull(context.chips(formats.map { if (it == "长图") "长图 PNG" else it }, format) { format = it })
        column.addView(context.sectionHeader("内容", 20, 8))
        column.addFull(toggles(listOf("歌词", "和弦", "小节号"), content))
        column.addView(context.sectionHeader("范围与版式", 20, 8))
        val firstBar = number(column, "起始小节", 1)
        val lastBar = number(column, "结束小节", project.bars.size)
        val width = number(column, "页面宽度（pt）", 595)
        val height = number(column, "页面高度（pt）", 842)
        val margin = number(column, "页边距（pt）", 30)
        val imageWidth = number(column, "长图宽度（px）", 1080)
        val copyright = EditText(context).apply { styleScoreInput(); isSingleLine = true; hint = "版权说明（可空）" }
        column.addFull(copyright, top = 8)
        column.addFull(toggles(listOf("全部声部", "总谱合排", "页码", "标题", "署名", "速度"), shown), top = 10)
        column.addFull(context.button("开始导出", true) {
            val options = ScoreExportOptions(
                firstBar = value(firstBar, 1) - 1, lastBar = value(lastBar, project.bars.size) - 1,
                pageWidth = value(width, 595), pageHeight = value(height, 842), margin = value(margin, 30),
                allParts = shown[0], fullScore = shown[1], pageNumbers = shown[2], title = shown[3],
                authors = shown[4], tempo = shown[5], copyright = copyright.text.toString().trim(),
                imageWidth = value(imageWidth, 1080)
            )
            start(ScoreExportTask(project = project, format = formats[format], lyrics = content[0], chords = content[1], numbers = content[2], options = options))
        }, top = 20)
    }

    private fun start(task: ScoreExportTask) {
        val context = activity.applicationContext
        worker.execute {
            val outcome = runCatching { ScoreExportJobs.enqueue(context, task) }
            activity.runOnUiThread {
                if (left) return@runOnUiThread
                outcome.onSuccess { activity.exportTaskId = it; activity.open(ScorePage.EXPORT_RESULT) }
                    .onFailure { Toast.makeText(activity, "无法开始导出：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** Chips that each switch one flag of on; a chip shows selected while its flag is set. */
    private fun toggles(labels: List<String>, on: BooleanArray): View = with(ScoreUi) {
        lateinit var row: LinearLayout
        val chips = activity.chips(labels, -1) { index -> on[index] = !on[index]; row.getChildAt(index).isSelected = on[index] }
        row = chips.getChildAt(0) as LinearLayout
        on.forEachIndexed { index, value -> row.getChildAt(index).isSelected = value }
        chips
    }

    private fun number(column: LinearLayout, label: String, initial: Int): EditText = with(ScoreUi) {
        val row = activity.horizontal()
        row.addView(activity.text(label, 14f, 0xFF1C1915.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val input = EditText(activity).apply {
            styleScoreInput(); isSingleLine = true; inputType = InputType.TYPE_CLASS_NUMBER; setText(initial.toString())
            contentDescription = label
        }
        row.addView(input, LinearLayout.LayoutParams(activity.dp(120), ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addFull(row, top = 8)
        input
    }

    /** A blank field (or one past Int) takes the default. */
    private fun value(input: EditText, default: Int) = input.text.toString().toIntOrNull() ?: default

    override fun leave() {
        left = true
        worker.shutdownNow()
    }
}
