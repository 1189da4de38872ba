/*
 * Builds the score library home screen entirely in code and switches it between the active works
 * list and the trash. show() rebuilds the whole shell (header, storage warning, search row, filter
 * chips) and then calls reload(). reload() scans the repository on a single background thread.
 * populate() redraws only the list container from the cached scan, so typing, sorting, paging and
 * selection never rescan. Every change to a project is saved through ScoreRepository and followed
 * by reload(). A generation counter drops scan results that arrive after a newer load or after the
 * view is gone. Exports go through requestSave, which stores the source file and opens the system
 * create-document picker; the result callback copies the file out on the worker.
 */
package com.lanrania.module_custom.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ui.score.ScoreBackup
import com.lanrania.module_custom.ui.score.ScoreCorruptProject
import com.lanrania.module_custom.ui.score.ScoreDialog
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreLibraryScan
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import com.lanrania.module_custom.ui.score.ScoreStorage
import com.lanrania.module_custom.ui.score.ScoreThumbnailView
import com.lanrania.module_custom.ui.score.ScoreUi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Checks whether a score project matches a search query by a case-insensitive substring test over
 * its text fields and tags.
 */
fun scoreMatches(project: ScoreProject, query: String): Boolean {
    val keyword = query.trim()
    // A query that is blank after trimming matches every project, e.g. "  " returns true.
    if (keyword.isEmpty()) return true
    return listOf(
        project.title,
        project.subtitle,
        project.lyricist,
        project.composer,
        project.arranger,
        project.key,
        project.template,
        project.folder,
        project.sourceName
    ).plus(project.tags).any { it.contains(keyword, ignoreCase = true) }
}

class HomeFragment : Fragment() {
    /**
     * The fragment's container view, which show() empties and refills. It is null between
     * onDestroyView and the next onCreateView, and late callbacks check it for that reason.
     */
    private var root: FrameLayout? = null
    /**
     * The list container that populate() clears and refills; populate() returns at once while it
     * is null.
     */
    private var currentList: LinearLayout? = null

    private var query = ""
    /**
     * Index of the selected chip: 0 shows recent work capped at 20, 1 shows all works, 2 shows the
     * folder view.
     */
    private var filter = 0
    private var folder: String? = null
    /**
     * Index into the sort labels: 0 sorts by update time, 1 by name, 2 by bar count.
     */
    private var sortMode = 0
    /**
     * Number of project cards rendered before a "load more" button. Every filter, search or sort
     * change resets it to 40, and each press of the button adds 40.
     */
    private var visibleLimit = 40
    private var selectionMode = false
    /**
     * Ids picked in selection mode, kept in insertion order; reload() drops ids that no longer
     * exist in the scan.
     */
    private val selectedIds = linkedSetOf<String>()
    private var showTrash = false
    private var scan: ScoreLibraryScan? = null
    /**
     * One thread runs scans, backup builds, corrupt-project recovery and file copies in submission
     * order; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Incremented by every reload() and by onDestroyView; a finished scan is applied only if its
     * captured value still matches.
     */
    private var loadGeneration = 0
    private val refreshList: () -> Unit = { populate() }
    private var libraryTools: View? = null
    private var searchInput: EditText? = null
    /**
     * The file waiting to be written once the user picks a destination; requestSave sets it and
     * the result callback takes it.
     */
    private var pendingSave: File? = null
    /**
     * Receives the create-document result. pendingSave is cleared before any early return, so a
     * cancelled picker cannot leave a file that a later result would copy.
     */
    private val saveDocument = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val source = pendingSave
        pendingSave = null
        val target = result.data?.data ?: return@registerForActivityResult
        if (source == null || result.resultCode != android.app.Activity.RESULT_OK) return@registerForActivityResult
        worker.execute {
            // The resolver is looked up on the worker; if the fragment has lost its activity by
            // then, the copy is skipped.
            val resolver = activity?.contentResolver ?: return@execute
            val outcome = runCatching {
                // Mode "wt" truncates the destination, so writing over a longer existing document
                // leaves none of its old bytes behind. A null stream makes `!!` throw inside
                // runCatching, which turns into the failure toast.
                resolver.openOutputStream(target, "wt")!!.use { output ->
                    source.inputStream().use { input -> input.copyTo(output) }
                }
            }
            activity?.runOnUiThread {
                Toast.makeText(requireContext(), if (outcome.isSuccess) "已保存到所选位置" else "保存失败：${outcome.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The root is a bare FrameLayout; show() fills it and then starts the first background scan.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = FrameLayout(requireContext())
        show()
        return root!!
    }

    /**
     * Rebuilds and rescans on every resume, so changes made in ScoreFlowActivity show up on
     * return. It is skipped when no view exists.
     */
    override fun onResume() {
        super.onResume()
        if (root != null) show()
    }

    /**
     * Bumping loadGeneration here makes any scan still running discard its result, so a result
     * never reaches a destroyed view.
     */
    override fun onDestroyView() { loadGeneration += 1; currentList = null; libraryTools = null; searchInput = null; root = null; super.onDestroyView() }
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }

    /**
     * Rebuilds the whole page from the current state fields, then shows the cached scan at once (a
     * loading card if none exists) and starts a fresh scan.
     */
    private fun show() {
        with(ScoreUi) {
            val context = requireContext(); val appContext = context.applicationContext
            val repository = ScoreRepository(appContext)
            // Trash cleanup failures must not block the home screen; it runs on the worker before the scan.
            worker.execute { runCatching { repository.purgeExpiredTrash() } }
            val page = LinearLayout(context).apply { id = R.id.score_primary_shell; orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF7F5EF.toInt()) }
            page.applyRemainingSafePadding()
            val content = context.vertical()
            val list = context.vertical(0, 0)
            currentList = list
            // The header action swaps between works and trash, leaves selection mode, clears the
            // selection and resets paging before rebuilding.
            page.addView(context.header(
                if (showTrash) "保留 30 天，可随时恢复" else "记录每一段旋律",
                if (showTrash) "回收站" else "我的曲谱",
                if (showTrash) "返回作品" else "回收站",
            ) {
                showTrash = !showTrash; selectionMode = false; selectedIds.clear(); visibleLimit = 40; show()
            })
            val storageHealth = ScoreStorage.health(context)
            // When storage is read-only, a warning card goes above the tools; its action jumps
            // straight to the trash.
            if (storageHealth.readOnly) content.addFull(context.infoCard("存储空间不足 · 只读保护", "仍可打开、播放和导出已有作品；新建与修改已暂停。请先导出备份，再清理回收站或系统存储。", "查看回收站") { showTrash = true; selectionMode = false; selectedIds.clear(); show() })
            val tools = context.vertical(0, 0).apply { libraryTools = this }

            // The search box and create button are stacked vertically when the screen is narrower
            // than 360dp or the font scale is above 1.2.
            val isCompact = context.resources.configuration.let {
                it.screenWidthDp < 360 || it.fontScale > 1.2f
            }
            val row = if (isCompact) context.vertical(0, 0) else context.horizontal()
            searchInput = EditText(context).apply {
                styleScoreInput()
                isSingleLine = true; hint = "搜索标题、作者或标签"
                contentDescription = "搜索作品：标题、副标题、作者、标签、调式、模板或文件夹"
                // The saved query is restored before the watcher is attached, so rebuilding the
                // page does not trigger an extra list refresh.
                setText(query); imeOptions = imeOptions or EditorInfo.IME_ACTION_SEARCH
                addTextChangedListener(object : TextWatcher {
                    // Typing refreshes only the list and not the whole page, so the EditText keeps
                    // its focus and cursor.
                    override fun afterTextChanged(value: Editable?) { query = value.toString(); visibleLimit = 40; refreshList() }
                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                })
                row.addView(this, if (isCompact) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            val createButton = context.button("＋ 新建曲谱", true) {
                // Storage health is checked again at tap time, because the read-only state can
                // change after the page was built.
                if (ScoreStorage.health(context).readOnly) ScoreDialog.Builder(context).setTitle("当前为只读保护").setMessage("设备可用空间不足。已有作品不会被覆盖，请清理空间后再新建。").setPositiveButton("知道了", null).show() else ScoreFlowActivity.start(context, ScorePage.CREATE)
            }.apply { textSize = 13f; minHeight = context.dp(48); setPadding(context.dp(10), context.dp(8), context.dp(10), context.dp(8)) }
            row.addView(createButton, if (isCompact) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(48)).apply { topMargin = context.dp(8) } else LinearLayout.LayoutParams(context.dp(110), context.dp(48)).apply { marginStart = context.dp(10) })
            tools.addFull(row)
            // Changing the chip clears any chosen folder, so returning to the folder view starts
            // from the folder overview.
            tools.addFull(context.chips(listOf("最近编辑", "全部作品", "文件夹"), filter) { filter = it; folder = null; visibleLimit = 40; refreshList() }, top = 10)
            content.addFull(tools, top = if (storageHealth.readOnly) 12 else 0)
            content.addFull(list, top = 4)
            page.addView(context.scroll(content), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // populate() runs first with whatever scan is cached, so the list appears at once;
            // reload() then replaces it when the new scan finishes.
            root?.removeAllViews(); root?.addView(page); populate()
            reload(repository)
        }
    }

    private fun reload(repository: ScoreRepository) {
        // Captures this load's generation on the UI thread before the background work starts.
        val generation = ++loadGeneration
        worker.execute {
            val outcome = runCatching { repository.scan() }
            activity?.runOnUiThread {
                // Ignore results of superseded loads or of a destroyed view.
                if (generation != loadGeneration || root == null) return@runOnUiThread
                // Pruning selectedIds keeps the selection count from including projects that were
                // deleted or are no longer present.
                outcome.onSuccess { scan = it; selectedIds.retainAll(it.projects.map(ScoreProject::id).toSet()); refreshList() }
                outcome.exceptionOrNull()?.let { Toast.makeText(requireContext(), "读取作品库失败：${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Renders the list from the cached scan. The order of filters is trash scope, then folder,
     * then search, then sort, then the recent cap, then paging.
     */
    private fun populate() {
        with(ScoreUi) {
            val list = currentList ?: return
            val context = requireContext()
            val appContext = context.applicationContext
            val repository = ScoreRepository(appContext)
            list.removeAllViews()
            val loaded = scan
            if (loaded == null) { list.addFull(context.infoCard("正在读取作品", "加载在后台进行，不会阻塞首页操作。")); return }
            // Trash mode and normal mode show disjoint sets: only projects whose trashed flag
            // matches showTrash.
            val inScope = loaded.projects.filter { it.trashed == showTrash }
            // The search and chip tools are hidden only when the scope is empty and no query is
            // active, so a user whose search matched nothing can still edit or clear it.
            libraryTools?.visibility = if (inScope.isEmpty() && query.isBlank()) View.GONE else View.VISIBLE

            if (inScope.isNotEmpty() || query.isNotBlank()) {
                val status = context.horizontal()
                status.addView(context.text(when { selectionMode -> "已选 ${selectedIds.size} 个"; showTrash -> "已删除作品"; else -> "作品列表" }, 13f, 0xFF1C1915.toInt(), true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The sort label is picked by sortMode; the dialog's item index becomes the new
                // sortMode directly.
                status.addView(libraryAction(listOf("最近更新", "名称排序", "小节排序")[sortMode] + "⌄") {
                    ScoreDialog.Builder(context).setTitle("作品排序").setItems(arrayOf("按更新时间", "按名称", "按小节数")) { _, value -> sortMode = value; visibleLimit = 40; refreshList() }.show()
                })
                // Entering or leaving selection mode always empties the selection.
                status.addView(libraryAction(if (selectionMode) "完成" else "管理") { selectionMode = !selectionMode; selectedIds.clear(); refreshList() }.apply { contentDescription = if (selectionMode) "完成管理" else "选择 / 批量管理" })
                status.addView(libraryAction("↻") { reload(repository) }.apply { textSize = 21f; contentDescription = "刷新作品列表" })
                list.addFull(status)
            }
            if (selectionMode) batchToolbar(list, repository, inScope)

            // Folder view, used only outside the trash: it lists the distinct non-blank folder
            // names in sorted order. Tapping a folder selects it, and tapping it again deselects
            // it.
            if (filter == 2 && !showTrash) {
                val folders = inScope.map { it.folder }.filter { it.isNotBlank() }.distinct().sorted()
                list.addFull(context.text("文件夹 · 可批量移动作品", 13f, 0xFF786F63.toInt()))
                if (folders.isEmpty()) list.addFull(context.infoCard("还没有文件夹", "选择作品后使用“移动到文件夹”。"), top = 12)
                folders.forEach { value ->
                    list.addFull(context.card(14) { folder = if (folder == value) null else value; visibleLimit = 40; refreshList() }.apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = context.dp(48); isSelected = folder == value
                        addView(context.text(value, 14f, 0xFF1C1915.toInt(), true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        addView(context.text("${inScope.count { it.folder == value }} 个作品  ${if (folder == value) "⌄" else "›"}", 12f, 0xFF786F63.toInt()))
                    }, top = 8)
                }
                // With no folder chosen, only the folder cards are shown and the project list is
                // skipped.
                if (folder == null) return
            }

            // In folder view a project must be in the chosen folder; in other views only the
            // search has to match. For example, with filter 2 and folder "A", a project in folder
            // "B" is excluded even if it matches the query.
            val matched = inScope.filter { project ->
                (filter != 2 || project.folder == folder || showTrash) && scoreMatches(project, query)
            }
            // Name sorting lowercases titles using the Chinese locale. Bar sorting breaks ties by
            // the most recent update.
            val sorted = when (sortMode) {
                1 -> matched.sortedBy { it.title.lowercase(Locale.CHINA) }
                2 -> matched.sortedWith(compareByDescending<ScoreProject> { it.bars.size }.thenByDescending { it.updatedAt })
                else -> matched.sortedByDescending { it.updatedAt }
            }
            // The recent view keeps the 20 newest entries after sorting. For example, 35 matches
            // give 20 cards and the label "最近 20 个"; other views keep all matches.
            val projects = if (filter == 0 && !showTrash) sorted.take(20) else sorted
            val countRow = context.horizontal()
            countRow.addView(context.text("${projects.size} 个作品${if (filter == 0 && !showTrash && sorted.size > 20) " · 最近 20 个" else ""}${if (!selectionMode) " · 长按管理" else ""}", 11f, 0xFF786F63.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Outside the trash, the count row also shows whether saving is automatic or blocked
            // by read-only storage.
            if (!showTrash) countRow.addView(context.text(if (ScoreStorage.health(context).readOnly) "只读保护" else "自动保存", 11f, if (ScoreStorage.health(context).readOnly) 0xFF9A6A24.toInt() else 0xFF607555.toInt(), true))
            if (projects.isNotEmpty()) list.addFull(countRow, bottom = 2)
            // Three empty states: an empty trash, a search with no hits (with an action that
            // clears the search box), or an empty library with create and import entry points.
            if (projects.isEmpty()) {
                if (showTrash && query.isBlank()) list.addFull(context.emptyState("回收站是空的", "移入回收站的作品会在这里保留 30 天，可随时恢复。", R.drawable.ssm_archive_empty), top = 12)
                else if (query.isNotBlank()) list.addFull(context.infoCard("没有匹配的作品", "换一个更短的关键词，或切换作品范围后再试。", "清空搜索") { searchInput?.setText("") }, top = 12)
                else {
                    list.addFull(context.emptyState("从第一段旋律开始", "选择空白曲谱或模板，输入音符后会自动保存。", R.mipmap.ssm_create_score_v3, "创建第一首曲谱", { ScoreFlowActivity.start(context, ScorePage.CREATE) }, "导入已有乐谱") { ScoreFlowActivity.start(context, ScorePage.IMPORT) }, top = 12)
                    list.addFull(context.infoCard("三步完成一份曲谱", "1  选择模板与拍号\n2  输入音符、歌词与和弦\n3  试听校验并导出图片或 PDF", "可随时导出"), top = 12)
                }
            }
            // Paging example: with 100 projects and a limit of 40, there are 40 cards and a button
            // showing 60 remaining; one tap raises the limit to 80.
            projects.take(visibleLimit).forEach { addProjectCard(list, repository, it) }
            if (projects.size > visibleLimit) list.addFull(context.button("加载更多（剩余 ${projects.size - visibleLimit} 个）") { visibleLimit += 40; refreshList() }, top = 12)

            // Unreadable projects are listed only in the main view with no search active; each one
            // opens the recovery and raw-export dialog.
            if (!showTrash && query.isBlank() && loaded.corrupt.isNotEmpty()) {
                list.addFull(context.text("需要处理的异常项目", 16f, 0xFF9A6A24.toInt(), true), top = 20)
                loaded.corrupt.forEach { broken ->
                    list.addFull(context.infoCard("无法读取的作品 · ${broken.id.take(8)}", "原文件已保留\n${broken.reason}", "处理") { showCorruptActions(repository, broken) }, top = 10)
                }
            }
        }
    }

    /**
     * Adds the bulk action card for selection mode. The actions are restore and permanent delete
     * in the trash, and move, backup and move-to-trash otherwise.
     */
    private fun batchToolbar(list: LinearLayout, repository: ScoreRepository, inScope: List<ScoreProject>) {
        with(ScoreUi) {
            val context = requireContext()
            // The selection is intersected with the current scope, so ids selected before
            // switching scope are ignored here.
            val selected = inScope.filter { it.id in selectedIds }
            val box = context.card(14)
            box.addView(context.text("批量管理 · 已选 ${selected.size} 个", 16f, 0xFF252019.toInt(), true))
            val actions = context.horizontal()
            if (showTrash) {
                actions.addView(context.button("批量恢复") { updateBatch(repository, selected, "恢复") { project -> project.trashed = false; project.trashedAt = 0L } }, LinearLayout.LayoutParams(0, context.dp(48), 1f).apply { marginEnd = context.dp(8) })
                actions.addView(context.button("永久删除") {
                    if (selected.isEmpty()) return@button
                    ScoreDialog.Builder(context).setTitle("永久删除 ${selected.size} 个作品").setMessage("此操作无法撤销，只删除选中的作品和恢复记录。")
                        .setDestructivePositiveButton("永久删除") { _, _ ->
                            val errors = selected.mapNotNull { runCatching { repository.deletePermanently(it.id) }.exceptionOrNull() }
                            selectedIds.clear(); reload(repository)
                            message(if (errors.isEmpty()) "已永久删除 ${selected.size} 个作品" else "有 ${errors.size} 个作品删除失败，请刷新后重试")
                        }.setNegativeButton("取消", null).show()
                }, LinearLayout.LayoutParams(0, context.dp(48), 1f))
            } else {
                actions.addView(context.button("移动") { if (selected.isNotEmpty()) moveBatch(repository, selected) }, LinearLayout.LayoutParams(0, context.dp(48), 1f).apply { marginEnd = context.dp(8) })
                actions.addView(context.button("导出备份") { if (selected.isNotEmpty()) exportBatch(selected) }, LinearLayout.LayoutParams(0, context.dp(48), 1f).apply { marginEnd = context.dp(8) })
                actions.addView(context.button("移入回收站") {
                    if (selected.isEmpty()) return@button
                    ScoreDialog.Builder(context).setMessage("将选中的 ${selected.size} 个作品移到回收站？保留 30 天。")
                        .setDestructivePositiveButton("移入") { _, _ -> updateBatch(repository, selected, "移入回收站") { project -> project.trashed = true; project.trashedAt = System.currentTimeMillis() } }
                        .setNegativeButton("取消", null).show()
                }, LinearLayout.LayoutParams(0, context.dp(48), 1f))
            }
            // Styles every action button together. They are disabled and dimmed while nothing is
            // selected, and the two destructive actions are recoloured by matching their label
            // text.
            for (index in 0 until actions.childCount) (actions.getChildAt(index) as? TextView)?.apply {
                textSize = 12f; setPadding(context.dp(8), context.dp(8), context.dp(8), context.dp(8)); isEnabled = selected.isNotEmpty(); alpha = if (isEnabled) 1f else 0.45f
                if (text == "永久删除" || text == "移入回收站") setTextColor(0xFFA6533F.toInt())
            }
            if (selected.isEmpty()) box.addFull(context.text("请先选择下方作品，再进行批量操作", 12f, 0xFF786F63.toInt()), top = 6)
            box.addFull(actions, top = 10)
            list.addFull(box, bottom = 12)
        }
    }

    /**
     * Builds a small clickable text action with at least a 48dp touch target and a pressed-state
     * background.
     */
    private fun libraryAction(label: String, action: () -> Unit): TextView = with(ScoreUi) {
        requireContext().text(label, 12f, 0xFF786F63.toInt()).apply {
            gravity = Gravity.CENTER; minWidth = context.dp(48); minHeight = context.dp(48)
            setPadding(context.dp(8), 0, context.dp(8), 0)
            background = context.statefulRounded(0xFFF7F5EF.toInt(), 0xFFFBF3DF.toInt(), radius = 8)
            isClickable = true; isFocusable = true; setOnClickListener { action() }
        }
    }

    /**
     * Adds one project card. Tapping a card toggles selection, restores from trash, or opens the
     * editor, depending on the mode. Long-pressing opens a mode-specific menu.
     */
    private fun addProjectCard(list: LinearLayout, repository: ScoreRepository, project: ScoreProject) {
        with(ScoreUi) {
            val context = requireContext()
            val selected = project.id in selectedIds
            // The details are a list of lines. The first line is always the meter summary and the
            // last is always the save time; the lines in between (authors, tags, folder, source)
            // appear only when they are non-blank.
            val details = buildList {
                add("${project.bars.size} 小节 · ${project.beats}/${project.beatUnit} · ${project.key} 调")
                listOf(project.lyricist, project.composer, project.arranger)
                    .filter { it.isNotBlank() }
                    .takeIf { it.isNotEmpty() }
                    ?.let { add("作者 · ${it.joinToString(" / ")}") }
                project.tags.takeIf { it.isNotEmpty() }?.let { add(it.joinToString("  ") { tag -> "#$tag" }) }
                project.folder.takeIf { it.isNotBlank() }?.let { add("文件夹 · $it") }
                project.sourceName.takeIf { it.isNotBlank() }?.let { add("导入 · ${sourceDisplayName(it)}") }
                add("${SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(project.updatedAt))} 已保存")
            }.joinToString("\n")
            val action = when {
                selectionMode -> if (selected) "✓ 已选择" else "选择"
                showTrash -> "恢复"
                else -> "编辑"
            }

            val card = context.card(16) {
                // Set.add returns false when the id is already present, and that case removes it,
                // so one tap toggles the selection.
                if (selectionMode) { if (!selectedIds.add(project.id)) selectedIds.remove(project.id); refreshList() }
                else if (showTrash) { project.trashed = false; project.trashedAt = 0L; saveAndReload(repository, project, "恢复失败：") }
                else ScoreFlowActivity.start(context, ScorePage.EDITOR, project.id)
            }.apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // The accessibility description joins the title, every detail line and the current
                // action with commas.
                isSelected = selected; contentDescription = "${project.title}，${details.replace('\n', '，')}，$action"
            }
            val thumbnail = FrameLayout(context).apply {
                background = context.rounded(0xFFFBF8F1.toInt(), 12)
            }
            thumbnail.addView(ScoreThumbnailView(context).apply { this.project = project }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            card.addView(thumbnail, LinearLayout.LayoutParams(context.dp(82), context.dp(92)).apply { marginEnd = context.dp(14) })

            val body = context.vertical(0, 0)
            val title = context.text(project.title, 16f, 0xFF1C1915.toInt(), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
            body.addView(title)
            body.addView(context.text("${project.bars.size} 小节 · ${project.beats}/${project.beatUnit} · ${project.key} 调", 12f, 0xFF786F63.toInt()).apply { setPadding(0, context.dp(6), 0, 0) })
            // Middle detail lines only: the first (meter) and last (save time) are shown separately.
            val sequence = details.lines().drop(1).dropLast(1).joinToString(" · ")
            // For example, a project with authors and a folder gives two middle lines, shown as
            // "作者 · … · 文件夹 · …"; with neither, the string is empty and the line is not added.
            if (sequence.isNotBlank()) body.addView(context.text(sequence, 11f, 0xFF786F63.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, context.dp(5), 0, 0) })
            val info = context.horizontal()
            val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(project.updatedAt))
            info.addView(context.text(time, 11f, 0xFF786F63.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // In selection or trash mode the action label becomes a pill-shaped badge, highlighted
            // when the card is selected.
            info.addView(context.text(if (selectionMode || showTrash) action else "编辑 ›", 11f, if (selected) 0xFF8B6328.toInt() else 0xFF786F63.toInt(), selected).apply {
                gravity = Gravity.CENTER; minHeight = context.dp(26); setPadding(context.dp(7), 0, context.dp(7), 0)
                if (selectionMode || showTrash) background = context.rounded(if (selected) 0xFFF4E4BF.toInt() else 0xFFFBF8F1.toInt(), 8)
            })
            body.addFull(info, top = 5)
            card.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Returning true consumes the long press, so the card's click action does not also
            // run.
            card.setOnLongClickListener {
                when {
                    selectionMode -> { if (!selectedIds.add(project.id)) selectedIds.remove(project.id); refreshList() }
                    // In the trash, a long press offers restore or permanent deletion; deletion
                    // needs a second confirmation.
                    showTrash -> ScoreDialog.Builder(context).setTitle(project.title).setItems(arrayOf("恢复作品", "彻底删除")) { _, choice ->
                        if (choice == 0) { project.trashed = false; project.trashedAt = 0L; saveAndReload(repository, project, "恢复失败：") }
                        else ScoreDialog.Builder(context).setTitle("彻底删除作品").setMessage("此操作无法撤销，只删除该作品和它的恢复记录。")
                            .setDestructivePositiveButton("彻底删除") { _, _ -> repository.deletePermanently(project.id); reload(repository) }
                            .setNegativeButton("取消", null).show()
                    }.show()
                    else -> projectActions(repository, project)
                }
                true
            }
            list.addFull(card, top = 10)
        }
    }

    /**
     * Turns a stored import path into a short display name. Only files directly inside a folder
     * named score_sources have their id prefixes removed.
     */
    private fun sourceDisplayName(value: String): String {
        val file = File(value)
        if (file.parentFile?.name != "score_sources") return file.name
        // Strip the UUID prefixes (and optional backup marker) added when sources are copied in.
        val cleaned = "^(?:[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}_(?:backup_)?)+".toRegex().replaceFirst(file.name, "")
        // A name made only of such prefixes would be blank after stripping, so a generic label is
        // shown instead.
        return cleaned.ifBlank { "导入文件" }
    }

    /**
     * Menu indices: 0 rename, 1 duplicate, 2 move to folder, 3 export, 4 move to trash. Rename and
     * move share one input dialog, prefilled with the title or the folder.
     */
    private fun projectActions(repository: ScoreRepository, project: ScoreProject) {
        val context = requireContext()
        ScoreDialog.Builder(context).setTitle(project.title).setItems(arrayOf("重命名", "复制作品", "移动到文件夹", "导出", "移到回收站")) { _, choice ->
            when (choice) {
                0, 2 -> editValue(if (choice == 0) "重命名作品" else "文件夹名称（留空移出）", if (choice == 0) project.title else project.folder) {
                    if (choice == 0) project.title = it else project.folder = it; saveAndReload(repository, project, "保存失败：")
                }
                // The copy gets a new random id, and its title is cut to 76 characters before the
                // 3-character suffix is added, giving at most 79. This fits the 80-character limit
                // used in the edit dialog.
                1 -> saveAndReload(repository, project.snapshot().apply { id = UUID.randomUUID().toString(); title = title.take(76) + " 副本" }, "复制失败：")
                3 -> ScoreFlowActivity.start(context, ScorePage.EXPORT, project.id)
                4 -> ScoreDialog.Builder(context).setMessage("将作品移到回收站？作品保留 30 天。")
                    .setDestructivePositiveButton("移入") { _, _ -> project.trashed = true; project.trashedAt = System.currentTimeMillis(); saveAndReload(repository, project, "保存失败：") }
                    .setNegativeButton("取消", null).show()
            }
        }.show()
    }

    /**
     * Saves synchronously on the calling thread. It rescans only on success; on failure it shows
     * the prefix followed by the exception message.
     */
    private fun saveAndReload(repository: ScoreRepository, project: ScoreProject, failurePrefix: String) {
        runCatching { repository.save(project) }
            .onSuccess { reload(repository) }
            .onFailure { message("$failurePrefix${it.message}") }
    }

    /**
     * Shows a single-line input limited to 80 characters. Blank input is rejected only when the
     * dialog title starts with the rename prefix. A blank folder name is accepted and removes the
     * project from its folder.
     */
    private fun editValue(title: String, initial: String, done: (String) -> Unit) {
        with(ScoreUi) {
            val context = requireContext()
            val input = EditText(context).apply { styleScoreInput(); isSingleLine = true; setText(initial); filters = arrayOf(InputFilter.LengthFilter(80)) }
            val dialog = ScoreDialog.Builder(context).setTitle(title).setView(input).setPositiveButton("保存", null).setNegativeButton("取消", null).create()
            // Validate before dismissing, so the positive button listener is replaced once shown.
            dialog.setOnShowListener {
                // This handler replaces the default one, so the dialog stays open while the input
                // shows an error.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                    val value = input.text.toString().trim()
                    if (title.startsWith("重命名") && value.isBlank()) { input.error = "名称不能为空"; return@setOnClickListener }
                    done(value); dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    /**
     * Moves the whole selection into one folder name; an empty name moves it out of its folder.
     */
    private fun moveBatch(repository: ScoreRepository, projects: List<ScoreProject>) =
        editValue("批量移动到文件夹（留空移出）", "") { value -> updateBatch(repository, projects, "移动") { it.folder = value } }

    /**
     * Applies the change and saves each project in turn, collecting failures instead of stopping.
     * For example, 5 selected with 1 failure reports 4 successes and 1 failure. The selection is
     * always cleared and the library rescanned.
     */
    private fun updateBatch(repository: ScoreRepository, projects: List<ScoreProject>, action: String, update: (ScoreProject) -> Unit) {
        if (projects.isEmpty()) { message("请先选择作品"); return }
        val errors = projects.mapNotNull { project -> runCatching { update(project); repository.save(project) }.exceptionOrNull() }
        selectedIds.clear(); reload(repository)
        message(if (errors.isEmpty()) "已完成$action：${projects.size} 个作品" else "${projects.size - errors.size} 个成功，${errors.size} 个失败；失败项目保持原文件")
    }

    /**
     * The backup is built on the worker with the application context; the resulting zip file is
     * then offered through the save picker on the UI thread.
     */
    private fun exportBatch(projects: List<ScoreProject>) {
        val appContext = requireContext().applicationContext
        worker.execute {
            val outcome = runCatching { ScoreBackup.export(appContext, projects) }
            activity?.runOnUiThread { outcome.onSuccess { requestSave(it, "application/zip") }; outcome.exceptionOrNull()?.let { message("批量备份失败：${it.message}") } }
        }
    }

    /**
     * Recovery runs on the worker and produces a new copy, which is reported by its title before a
     * rescan. The raw file can instead be exported unchanged as JSON.
     */
    private fun showCorruptActions(repository: ScoreRepository, broken: ScoreCorruptProject) {
        val context = requireContext()
        ScoreDialog.Builder(context).setTitle("异常项目")
            .setMessage("原文件不会被覆盖。可尝试从独立自动保存记录恢复为新副本，或先导出原始 JSON。\n\n${broken.reason}")
            .setPositiveButton("尝试恢复") { _, _ -> worker.execute {
                val outcome = runCatching { repository.recoverCorruptAsCopy(broken.id) }
                activity?.runOnUiThread { outcome.onSuccess { message("已恢复为新副本：${it.title}"); reload(repository) }; outcome.exceptionOrNull()?.let { message("无法安全恢复：${it.message}") } }
            } }
            .setNeutralButton("导出原始文件") { _, _ -> requestSave(broken.rawFile, "application/json") }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Only one pending save exists at a time; a second request before the picker returns replaces
     * the file to be copied.
     */
    private fun requestSave(file: File, mime: String) {
        pendingSave = file
        saveDocument.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, file.name))
    }
    /**
     * Every status message uses a long toast.
     */
    private fun message(value: String) = Toast.makeText(requireContext(), value, Toast.LENGTH_LONG).show()
}
