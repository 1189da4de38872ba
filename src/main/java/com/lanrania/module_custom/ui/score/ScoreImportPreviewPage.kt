/*
 * The IMPORT_PREVIEW page for the score in activity.imported: each part of
 * ScoreImportMapping.expand with a thumbnail, the import warnings, one editable row per default
 * voice mapping and the quantize choice. 创建曲谱 runs ScoreImportMapping.apply and
 * ScoreRepository.save on a worker and opens the new work in EDITOR; refusals are shown as toasts.
 */
package com.lanrania.module_custom.ui.score

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.lanrania.module_custom.R
import java.util.concurrent.Executors

class ScoreImportPreviewPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val worker = Executors.newSingleThreadExecutor()
    private var left = false
    /** Quantize grids: none, 1/16, 1/8, 1/4, triplet eighth, and auto (negative). */
    private val grids = listOf(0, 120, 240, 480, 160, -1)
    private var grid = 0

    override fun view(): View = with(ScoreUi) {
        val result = activity.imported
            ?: return activity.emptyState("没有待导入的曲谱", "请先选择要导入的文件。", R.mipmap.ssm_create_score_v3, "返回导入", { activity.back() })
        val content = activity.vertical()
        content.addView(activity.sectionHeader("声部（${result.name}）", 0, 8))
        ScoreImportMapping.expand(result).parts.forEach { (name, project) ->
            content.addFull(activity.card(12).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(ScoreThumbnailView(activity).apply { this.project = project })
                addView(activity.vertical(12, 0).apply {
                    addView(activity.text(name, 15f, 0xFF1C1915.toInt(), true))
                    addView(activity.text("${project.bars.size} 小节 · ${project.allNotes().size} 个音符 · ${project.notation}", 12f, 0xFF786F63.toInt()))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }, bottom = 8)
        }
        if (result.warnings.isNotEmpty()) content.addFull(activity.infoCard("导入提示", result.warnings.joinToString("\n")), bottom = 8)
        content.addView(activity.sectionHeader("声部映射", 12, 8))
        val rows = ScoreImportMapping.defaults(result).map { mapping -> mappingRow(content, mapping) }
        content.addView(activity.sectionHeader("节奏量化", 12, 8))
        content.addFull(activity.chips(listOf("不量化", "十六分网格", "八分网格", "四分网格", "三连音网格", "自动量化"), 0) { grid = grids[it] })
        content.addFull(activity.button("创建曲谱", true) { create(result, rows.map { it() }) }, top = 20)
        activity.scroll(content)
    }

    override fun leave() {
        left = true
        worker.shutdownNow()
    }

    /** Adds the editors of mapping and returns what reads them back into it (null when a number is not a whole number). */
    private fun mappingRow(content: LinearLayout, mapping: ScoreVoiceMapping): () -> ScoreVoiceMapping? = with(ScoreUi) {
        val row = activity.card(12)
        val enabled = CheckBox(activity).apply { text = "导入此声部"; isChecked = mapping.enabled }
        row.addView(enabled)
        fun field(label: String, value: String, number: Boolean = false) = EditText(activity).apply {
            setText(value)
            hint = label
            if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            styleScoreInput()
            row.addFull(activity.text(label, 12f, 0xFF786F63.toInt()), top = 8)
            row.addFull(this, top = 4)
        }
        val name = field("声部名称", mapping.name)
        val instrument = field("乐器", mapping.instrument)
        row.addFull(activity.text("记谱方式", 12f, 0xFF786F63.toInt()), top = 8)
        row.addFull(activity.chips(ScoreNotation.types, ScoreNotation.types.indexOf(mapping.notation)) { mapping.notation = ScoreNotation.types[it] }, top = 4)
        row.addFull(activity.text("谱号", 12f, 0xFF786F63.toInt()), top = 8)
        row.addFull(activity.chips(listOf("高音谱号", "低音谱号"), if (mapping.clef == "bass") 1 else 0) { mapping.clef = if (it == 1) "bass" else "treble" }, top = 4)
        val low = field("最低音（MIDI）", mapping.low.toString(), true)
        val high = field("最高音（MIDI）", mapping.high.toString(), true)
        val transpose = field("移调（半音）", mapping.transpose.toString(), true)
        content.addFull(row, bottom = 8)
        return {
            mapping.enabled = enabled.isChecked
            mapping.name = name.text.toString().trim()
            mapping.instrument = instrument.text.toString().trim()
            val numbers = listOf(low, high, transpose).map { it.text.toString().trim().toIntOrNull() }
            if (numbers.any { it == null }) null else mapping.apply { this.low = numbers[0]!!; this.high = numbers[1]!!; this.transpose = numbers[2]!! }
        }
    }

    private fun create(result: ImportedScore, read: List<ScoreVoiceMapping?>) {
        val mappings = read.filterNotNull().takeIf { it.size == read.size }
            ?: return Toast.makeText(activity, "音域与移调请填写整数", Toast.LENGTH_LONG).show()
        val context = activity.applicationContext
        val grid = grid
        worker.execute {
            val outcome = runCatching { ScoreImportMapping.apply(result, mappings, grid).also { ScoreRepository(context).save(it) } }
            activity.runOnUiThread {
                if (left) return@runOnUiThread
                outcome.onSuccess { activity.open(ScorePage.EDITOR, it.id) }
                outcome.exceptionOrNull()?.let { Toast.makeText(activity, "无法创建：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }
}
