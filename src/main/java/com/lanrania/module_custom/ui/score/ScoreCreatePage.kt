/*
 * The CREATE page of ScoreFlowActivity: starts a new work. 空白曲谱 makes a new ScoreProject and
 * saves it, then opens it in EDITOR; 从模板开始 goes to TEMPLATE_SELECT and 导入已有乐谱 to IMPORT.
 * saveAndEdit is the shared way a page turns a new project into a saved work open in the editor.
 */
package com.lanrania.module_custom.ui.score

import android.view.View
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScoreCreatePage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val worker = Executors.newSingleThreadExecutor()

    override fun view(): View = ScoreUi.run {
        with(activity) {
            val content = vertical()
            content.addFull(infoCard("空白曲谱", "C 大调 · 4/4 · 简谱，从第一小节开始输入，自动保存。", "新建空白曲谱 ›") {
                saveAndEdit(worker, { ScoreProject() })
            })
            content.addFull(infoCard("从模板开始", "${ScoreLegacy.templates.size} 个内置模板，调式、拍号与声部已预设。", "选择模板 ›") {
                open(ScorePage.TEMPLATE_SELECT)
            }, top = 10)
            content.addFull(infoCard("导入已有乐谱", "MusicXML / MIDI 转为可编辑曲谱，保留原文件。", "导入 ›") {
                open(ScorePage.IMPORT)
            }, top = 10)
            scroll(content)
        }
    }

    override fun leave() {
        worker.shutdownNow()
    }
}

/**
 * On worker: makes the project, checks storage, saves it with ScoreRepository and runs saved; then
 * on the main thread opens it in EDITOR. A refusal is shown as a toast. Nothing is opened once the
 * page has left (its worker is shut down).
 */
internal fun ScoreFlowActivity.saveAndEdit(worker: ExecutorService, make: () -> ScoreProject, saved: () -> Unit = {}) {
    worker.execute {
        val outcome = runCatching {
            val project = make()
            ScoreStorage.requireWritable(this)
            ScoreRepository(this).save(project)
            saved()
            project
        }
        runOnUiThread {
            if (worker.isShutdown || isDestroyed) return@runOnUiThread
            outcome.onSuccess { open(ScorePage.EDITOR, it.id) }
            outcome.exceptionOrNull()?.let { Toast.makeText(this, "无法新建：${it.message}", Toast.LENGTH_LONG).show() }
        }
    }
}
