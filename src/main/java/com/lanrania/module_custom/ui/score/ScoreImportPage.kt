/*
 * The IMPORT page: picks a score file with the system picker and reads it on a worker. A backup zip
 * (its first entry is manifest.json) is restored through ScoreBackup; anything else goes through
 * ScoreFiles.import, and the decoded score is kept in activity.imported for IMPORT_PREVIEW. Below,
 * the import history from ScoreImportHistory: archive or unarchive a source, reimport it, or
 * compare it with a work made from it. Refusals are shown as toasts.
 */
package com.lanrania.module_custom.ui.score

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

class ScoreImportPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val worker = Executors.newSingleThreadExecutor()
    private val context = activity.applicationContext
    private val history = ScoreImportHistory(context)
    private var left = false
    private var includeArchived = false
    private lateinit var list: LinearLayout

    override fun view(): View = with(ScoreUi) {
        val content = activity.vertical()
        content.addFull(activity.infoCard("选择乐谱文件", "支持 MusicXML、压缩 MXL、标准 MIDI 和曲谱 JSON（8 MB 以内），也可恢复“导出备份”生成的备份文件。原文件保留在导入记录中。", "选择文件") {
            activity.pickDocument(arrayOf("*/*")) { read(it) }
        })
        content.addView(activity.sectionHeader("导入记录", 20, 8))
        content.addFull(activity.chips(listOf("当前", "含已归档"), 0) { includeArchived = it == 1; refresh() })
        list = activity.vertical(0, 0)
        content.addFull(list, top = 8)
        refresh()
        activity.scroll(content)
    }

    override fun leave() {
        left = true
        worker.shutdownNow()
    }

    /** Runs work on the worker and hands its outcome to done on the main thread while the page is shown. */
    private fun <T> background(work: () -> T, failure: String = "导入失败", done: (T) -> Unit) {
        worker.execute {
            val outcome = runCatching(work)
            activity.runOnUiThread {
                if (left) return@runOnUiThread
                outcome.onSuccess(done)
                outcome.exceptionOrNull()?.let { toast("$failure：${it.message}") }
            }
        }
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    private fun read(uri: Uri) {
        val name = runCatching { activity.displayName(uri) }.getOrNull() ?: uri.lastPathSegment ?: "导入曲谱"
        background({
            val resolver = context.contentResolver
            val backup = resolver.openInputStream(uri)?.use { ZipInputStream(it).nextEntry?.name == "manifest.json" } == true
            if (backup) ScoreBackup.restore(context, resolver.openInputStream(uri) ?: error("无法读取文件")) else ScoreFiles.import(context, uri, name)
        }) { result ->
            if (result is ImportedScore) preview(result)
            else {
                toast("已恢复 ${(result as List<*>).size} 个作品，可在作品库查看")
                refresh()
            }
        }
    }

    private fun preview(result: ImportedScore) {
        activity.imported = result
        activity.open(ScorePage.IMPORT_PREVIEW)
    }

    private fun refresh() = background({ history.list(includeArchived) }, "读取导入记录失败") { entries ->
        with(ScoreUi) {
            list.removeAllViews()
            if (entries.isEmpty()) list.addFull(activity.infoCard("暂无导入记录", "导入的原文件会保存在这里，可重新导入或与作品对比。"))
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            entries.forEach { entry ->
                val state = if (entry.archived) " · 已归档" else ""
                list.addFull(activity.card(16) { actions(entry) }.apply {
                    addView(activity.text(entry.name, 15f, 0xFF1C1915.toInt(), true))
                    addView(activity.text("${format.format(Date(entry.importedAt))} · ${entry.works.size} 个作品$state", 12f, 0xFF786F63.toInt()))
                }, bottom = 8)
            }
        }
    }

    private fun actions(entry: ScoreImportHistory.Entry) {
        val labels = listOf<CharSequence>("重新导入", if (entry.archived) "取消归档" else "归档") + entry.works.map { "对比：${it.title}" }
        ScoreDialog.Builder(activity).setTitle(entry.name).setItems(labels.toTypedArray()) { _, choice ->
            when (choice) {
                0 -> background({ history.reimport(entry.source) }) { preview(it) }
                1 -> background({ history.setArchived(entry.source, !entry.archived) }, "归档失败") { refresh() }
                else -> background({ history.compare(entry.source, entry.works[choice - 2]) }, "对比失败") { text ->
                    ScoreDialog.Builder(activity).setTitle("与作品对比").setMessage(text).setPositiveButton("知道了", null).show()
                }
            }
        }.show()
    }
}
