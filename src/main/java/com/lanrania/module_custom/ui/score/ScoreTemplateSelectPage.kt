/*
 * The TEMPLATE_SELECT page of ScoreFlowActivity. A search field, filled with the activity's
 * templateName, narrows the list; chips switch between all templates, favourites and recents.
 * "全部" shows the user's own templates (corrupt ones as such, with delete) and then the built-ins
 * of ScoreTemplateCatalog by category, recommended ones marked, each with a thumbnail of its
 * template. Choosing one makes the work (ScoreLegacy.template or ScoreTemplateStore.instantiate),
 * saves it, marks the template recent and opens the work in EDITOR. Templates and the custom scan
 * load on a worker thread that leave() stops.
 */
package com.lanrania.module_custom.ui.score

import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.util.concurrent.Executors

class ScoreTemplateSelectPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val worker = Executors.newSingleThreadExecutor()
    private val store = ScoreTemplateStore(activity)
    private var query = activity.templateName.orEmpty()
    private var filter = 0
    /** Each built-in's template project by legacy key, once loaded; a key whose asset fails is absent. */
    private var previews = emptyMap<String, ScoreProject>()
    private var scan = ScoreTemplateScan(emptyList(), emptyList())
    private lateinit var list: LinearLayout

    /** One entry of the list: a built-in or a custom template. */
    private class Entry(val id: String, val name: String, val category: String, val recommended: Boolean, val project: ScoreProject?, val make: () -> ScoreProject)

    override fun view(): View = ScoreUi.run {
        with(activity) {
            val content = vertical()
            content.addFull(EditText(this).apply {
                styleScoreInput()
                isSingleLine = true
                hint = "搜索模板、乐器或分类"
                contentDescription = "搜索模板"
                setText(query)
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(value: Editable?) { query = value.toString(); populate() }
                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                })
            })
            content.addFull(chips(listOf("全部", "收藏", "最近使用"), filter) { filter = it; populate() }, top = 10)
            list = vertical(0, 0)
            content.addFull(list, top = 4)
            populate()
            load()
            scroll(content)
        }
    }

    override fun leave() {
        worker.shutdownNow()
    }

    private fun load() = worker.execute {
        val loaded = ScoreLegacy.templates.keys.mapNotNull { key -> runCatching { key to ScoreLegacy.template(activity, key) }.getOrNull() }.toMap()
        val outcome = runCatching { store.scanCustom() }
        activity.runOnUiThread {
            if (worker.isShutdown) return@runOnUiThread
            previews = loaded
            outcome.onSuccess { scan = it }
            outcome.exceptionOrNull()?.let { message("读取自定义模板失败：${it.message}") }
            populate()
        }
    }

    private fun builtIns() = ScoreTemplateCatalog.builtIns.map { spec ->
        Entry(spec.id, spec.name, spec.category, spec.recommended, previews[spec.legacyKey]) { ScoreLegacy.template(activity, spec.legacyKey) }
    }

    private fun customs() = scan.templates.map { template ->
        Entry(template.id, template.name, "我的模板", false, template.project) { store.instantiate(template.id) }
    }

    /**
     * What a template is found by: its name and category, its parts' names and notations, 单旋律
     * when it is one 简谱 part and 歌词 when a part is sung (人声). Every word of the query must hit.
     */
    private fun matches(entry: Entry): Boolean {
        val parts = entry.project?.parts().orEmpty()
        val words = listOf(entry.name, entry.category) + parts.flatMap { listOf(it.name, it.notation) } +
            listOfNotNull("单旋律".takeIf { parts.size == 1 && parts[0].notation == "简谱" }, "歌词".takeIf { parts.any { it.instrument == "人声" } })
        return query.trim().split(Regex("\\s+")).filter(String::isNotEmpty).all { word -> words.any { it.contains(word, ignoreCase = true) } }
    }

    private fun populate() = ScoreUi.run {
        with(activity) {
            list.removeAllViews()
            val all = (customs() + builtIns()).filter(::matches)
            val shown = when (filter) {
                1 -> store.favoriteIds().let { ids -> all.filter { it.id in ids } }
                2 -> store.recentIds().mapNotNull { id -> all.firstOrNull { it.id == id } }
                else -> all
            }
            if (filter == 0 && query.isBlank()) scan.corrupt.forEach { corrupt ->
                list.addFull(infoCard("模板已损坏", "${corrupt.rawFile.name}：${corrupt.reason}", "删除此模板") { delete(corrupt.id, corrupt.rawFile.name) }, top = 10)
            }
            if (shown.isEmpty()) list.addFull(infoCard(
                "没有找到模板",
                when (filter) { 1 -> "点模板右侧的 ☆ 收藏常用模板。"; 2 -> "选用过的模板会出现在这里。"; else -> "没有符合“${query.trim()}”的模板，换个乐器或分类试试。" }
            ), top = 10)
            val groups = if (filter == 0) shown.groupBy { it.category } else mapOf("" to shown)
            groups.forEach { (category, entries) ->
                if (category.isNotEmpty()) list.addView(sectionHeader(category, topDp = 16, bottomDp = 8))
                entries.forEach { list.addFull(row(it), top = if (category.isEmpty()) 10 else 0, bottom = 8) }
            }
        }
    }

    private fun row(entry: Entry): View = ScoreUi.run {
        with(activity) {
            card(12) { saveAndEdit(worker, entry.make) { store.markRecent(entry.id) } }.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                contentDescription = "使用模板 ${entry.name}"
                entry.project?.let { project -> addView(ScoreThumbnailView(activity).apply { this.project = project }, LinearLayout.LayoutParams(dp(64), dp(72)).apply { marginEnd = dp(12) }) }
                addView(vertical(0, 0).apply {
                    addView(horizontal().apply {
                        addView(text(entry.name, 15f, 0xFF1C1915.toInt(), true))
                        if (entry.recommended) addView(text("推荐", 11f, 0xFF8B6328.toInt(), true).apply {
                            setPadding(dp(8), dp(2), dp(8), dp(2))
                            background = rounded(0xFFFBF3DF.toInt(), 10)
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
                    })
                    entry.project?.let { project ->
                        val parts = project.parts().joinToString(" + ") { "${it.name} ${it.notation}" }
                        addView(text("${project.key} 调 · ${project.beats}/${project.beatUnit} · $parts", 12f, 0xFF786F63.toInt()).apply { setPadding(0, dp(6), 0, 0) })
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val favorite = entry.id in store.favoriteIds()
                addView(text(if (favorite) "★" else "☆", 20f, 0xFF8B6328.toInt()).apply {
                    gravity = Gravity.CENTER
                    minWidth = dp(44)
                    minHeight = dp(44)
                    isClickable = true
                    isFocusable = true
                    contentDescription = if (favorite) "取消收藏 ${entry.name}" else "收藏 ${entry.name}"
                    setOnClickListener { store.setFavorite(entry.id, !favorite); populate() }
                })
                if (entry.id.startsWith("custom:")) addView(text("删除", 13f, 0xFF8B6328.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    minWidth = dp(44)
                    minHeight = dp(44)
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { delete(entry.id, entry.name) }
                })
            }
        }
    }

    private fun delete(id: String, name: String) {
        ScoreDialog.Builder(activity).setTitle("删除模板").setMessage("删除“$name”？已用它创建的作品不受影响。")
            .setDestructivePositiveButton("确认删除") { _, _ ->
                worker.execute {
                    val outcome = runCatching { store.deleteCustom(id); store.scanCustom() }
                    activity.runOnUiThread {
                        if (worker.isShutdown) return@runOnUiThread
                        outcome.onSuccess { scan = it; populate() }
                        outcome.exceptionOrNull()?.let { message("删除失败：${it.message}") }
                    }
                }
            }.setNegativeButton("取消", null).show()
    }

    private fun message(value: String) = Toast.makeText(activity, value, Toast.LENGTH_LONG).show()
}
