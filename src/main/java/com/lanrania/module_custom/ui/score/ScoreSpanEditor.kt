package com.lanrania.module_custom.ui.score

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast

/**
 * Never holds the project itself: every step reads it again through project(), so each dialog
 * callback sees the result of the latest edit. Mutations are handed to change as lambdas. Canvas
 * calls are skipped when canvas() returns null.
 */
internal class ScoreSpanEditor(
    private val context: Context,
    private val project: () -> ScoreProject,
    private val change: (() -> Unit) -> Unit,
    private val canvas: () -> ScoreCanvasView?
) {
    /**
     * The item callback receives the zero-based position of the picked label, so every caller must
     * build its label list in the same order as the list it indexes with that position.
     */
    private fun menu(title: String, items: List<String>, onPick: (Int) -> Unit) {
        ScoreDialog.Builder(context)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which -> onPick(which) }
            .setNegativeButton("关闭", null).show()
    }
    private fun message(value: String) = Toast.makeText(context, value, Toast.LENGTH_LONG).show()

    /**
     * The command numbers 0–4 follow the order of the labels, so reordering the labels means
     * reordering the when branches too.
     */
    fun show() {
        menu("连线与括号编辑", listOf(
            "调整已选连线",
            "选择一条连线 / 调整端点与弧高",
            "连音括号位置",
            "房子括号起止小节",
            "声部组括号（钢琴大括号）"
        )) { command ->
            when(command){
                0 -> editSelected()
                1 -> chooseLink()
                2 -> tuplets()
                3 -> endings()
                4 -> staffGroups()
            }
        }
    }

    /**
     * An empty list gets one of two messages: one when the project has no links at all, another
     * when links exist but none are visible in the current part.
     */
    fun chooseLink() {
        val source = project()
        val visible = visibleLinks(source)
        if (visible.isEmpty()) {
            message(
                if (source.links.isEmpty()) "请先选两个音符，通过连线工具添加连线"
                else "当前声部没有连线；切换声部或显示对齐总谱后可调整其他声部连线"
            )
            return
        }
        val title = if (source.showAllParts) "选择单条连线 · 总谱所有声部" else "选择单条连线 · 当前声部"
        // Numbers are one-based positions in project.links, not in the filtered list. With links
        // [a, b, c] and only c visible, the menu shows "3." and choice 0 maps to index 2.
        val items = visible.map { (linkIndex, link) ->
            "${linkIndex + 1}. ${name(link)} · ${noteLabel(source, link.start)} → ${noteLabel(source, link.end)}"
        }
        menu(title, items) { choice ->
            val link = visible[choice].index
            canvas()?.selectSpan(link)
            edit(link)
        }
    }

    /**
     * In all-parts mode every link is kept. Otherwise a link is kept only if both its start and
     * end ids are among allNotes(). IndexedValue keeps the original position so edits can address
     * project.links directly.
     */
    private fun visibleLinks(source: ScoreProject) =
        if (source.showAllParts) source.links.withIndex().toList()
        else {
            val ids = source.allNotes().map { it.id }.toSet()
            source.links.withIndex().filter { ids.contains(it.value.start) && ids.contains(it.value.end) }
        }

    fun editSelected() {
        val source = project()
        val selected = canvas()?.selectedSpan
        // The canvas selection is used only while it still names a visible link; a stale or hidden
        // selection falls back to the chooser.
        if (selected != null && visibleLinks(source).any { it.index == selected }) {
            edit(selected)
        } else chooseLink()
    }

    /**
     * Any kind other than "tie" or "lyric" gets the slur label, and a lyric link with a null verse
     * is shown as verse 1.
     */
    private fun name(link: ScoreLink) = when (link.kind) {
        "tie" -> "延音线"
        "lyric" -> "第 ${link.verse ?: 1} 段歌词延长线"
        else -> "连奏线"
    }

    /**
     * Returns the first match found across parts, with bar and note numbers shown one-based. An id
     * found nowhere gets the removed-note label instead of failing.
     */
    private fun noteLabel(source: ScoreProject, id: String): String {
        source.parts().forEach { part ->
            part.bars.forEachIndexed { barIndex, bar ->
                val noteIndex = bar.notes.indexOfFirst { it.id == id }
                if (noteIndex >= 0) return "${part.name} ${barIndex + 1}节${noteIndex + 1}音"
            }
        }
        return "已移除音符"
    }

    /**
     * index is a position in project.links; if that link no longer exists, nothing opens.
     */
    private fun edit(index: Int) {
        val link = project().links.getOrNull(index) ?: return
        val labels = arrayOf(
            "在画布拖动端点 / 中间手柄", "更改起点音符", "更改终点音符",
            "上下翻转", "上移", "下移", "弧线更高", "弧线更平", "恢复自动位置", "只删除这条连线"
        )
        // Lyric extension lines offer no flip or arch commands.
        val commands = if (link.kind == "lyric") listOf(0, 1, 2, 4, 5, 8, 9)
        else labels.indices.toList()
        menu(name(link), commands.map { labels[it] }) { selected ->
            val choice = commands[selected]
            when (choice) {
                0 -> {
                    canvas()?.selectSpan(index)
                    message("拖动两端圆点吸附音符；中间圆点调整弧高或歌词线高度，抬手保存")
                }
                1, 2 -> endpoint(index, choice == 1)
                // The selection is cleared as well, because after removal the same index names
                // another link or lies past the end.
                9 -> change {
                    ScoreSpanEditing.removeLink(project(), index)
                    canvas()?.selectSpan(null)
                }
                else -> change {
                    val source = project()
                    // The link is looked up again inside change, so a link removed in the meantime
                    // leaves the project untouched.
                    val target = source.links.getOrNull(index) ?: return@change
                    // Edits a copy of the stored layout, or a default layout when none is stored,
                    // and writes it back only through replaceLink.
                    val current = target.layout?.copy() ?: ScoreSpanLayout()
                    when (choice) {
                        // Any value below zero becomes 1, and anything else becomes -1.
                        3 -> current.side = if (current.side < 0) 1 else -1
                        // Moves in steps of 6 within -60..60, and up lowers offsetY: -57 becomes
                        // -60 after one step up.
                        4 -> current.offsetY = (current.offsetY - 6f).coerceAtLeast(-60f)
                        5 -> current.offsetY = (current.offsetY + 6f).coerceAtMost(60f)
                        // The arch changes in steps of 8 within 0..80, so 76 becomes 80.
                        6 -> current.arch = (current.arch + 8f).coerceAtMost(80f)
                        7 -> current.arch = (current.arch - 8f).coerceAtLeast(0f)
                    }
                    // Command 8 stores a null layout, which returns the link to automatic
                    // placement.
                    ScoreSpanEditing.replaceLink(source, index, target.copy(layout = if (choice == 8) null else current))
                }
            }
        }
    }

    private fun endpoint(index: Int, start: Boolean) {
        val source = project()
        val link = source.links.getOrNull(index) ?: return
        // Candidates come from the part that holds the current start note, even when the end is
        // being changed. Notes with degree 0 or less are left out. If the start note is in no
        // part, nothing opens.
        val part = source.parts().firstOrNull { candidate -> candidate.bars.any { bar -> bar.notes.any { it.id == link.start } } } ?: return
        val candidates = part.bars.flatMap { it.notes }.filter { it.degree > 0 }
        val title = if (start) "起点吸附音符" else "终点吸附音符"
        menu(title, candidates.map { "${noteLabel(source, it.id)} · ${it.label()}" }) { choice ->
            val current = project().links.getOrNull(index) ?: return@menu
            val replacement = if (start) current.copy(start = candidates[choice].id) else current.copy(end = candidates[choice].id)
            change { ScoreSpanEditing.replaceLink(project(), index, replacement) }
            // Selection is restored by matching the new link, not by index, and only after change
            // has run.
            canvas()?.selectSpanMatching(replacement)
        }
    }

    private fun tuplets() {
        val source = project()
        // Tuplet and rhythm-layer groups are keyed by group id, and insertion order keeps menu
        // positions aligned with keys.elementAt. A group that spans several notes appears once, at
        // its first position, with the label from its last note.
        val labels = linkedMapOf<String, String>()
        source.parts().forEach { part ->
            part.bars.forEachIndexed { barIndex, bar ->
                bar.notes.forEach { note ->
                    note.tuplet?.let { labels[it.group] = "${part.name} · 第 ${barIndex + 1} 小节 · ${it.actual} 连音" }
                    note.rhythm?.layers.orEmpty().forEachIndexed { layer, ratio ->
                        labels[ratio.group] = "${part.name} · 第 ${barIndex + 1} 小节 · ${ratio.actual}:${ratio.normal} 第 ${layer + 1} 层"
                    }
                }
            }
        }
        if (labels.isEmpty()) {
            message("当前没有连音组；先选音符添加连音")
            return
        }
        menu("选择连音括号", labels.values.toList()) { selected ->
            val group = labels.keys.elementAt(selected)
            menu("连音括号位置", listOf("置于音符上方", "置于音符下方", "上移 6", "下移 6", "恢复自动位置")) { command ->
                change {
                    val target = project()
                    // The per-group layout map is created on first use and attached to the
                    // project.
                    val layouts = target.tupletLayouts ?: mutableMapOf<String, ScoreSpanLayout>().also { target.tupletLayouts = it }
                    val current = layouts[group]?.copy() ?: ScoreSpanLayout()
                    when (command) {
                        // Unlike the link flip, the side is set outright: 1 for above, -1 for
                        // below. Offsets move in steps of 6 within -60..60.
                        0 -> current.side = 1
                        1 -> current.side = -1
                        2 -> current.offsetY = (current.offsetY - 6f).coerceAtLeast(-60f)
                        3 -> current.offsetY = (current.offsetY + 6f).coerceAtMost(60f)
                    }
                    // Command 4 deletes the entry, so the group goes back to automatic placement.
                    if (command == 4) layouts.remove(group) else layouts[group] = current
                }
            }
        }
    }

    /**
     * values are matched to labels by index. onApply receives the trimmed texts, and any exception
     * it throws keeps the dialog open and shows its message.
     */
    private fun fields(
        title: String,
        labels: List<String>,
        values: List<String>,
        onApply: (List<String>) -> Unit
    ) {
        val form = ScoreUi.vertical(context, 0, 0)
        val inputs = labels.mapIndexed { index, label ->
            EditText(context).apply {
                // A generated id is required so the label row's labelFor can point at this field.
                id = View.generateViewId()
                ScoreUi.styleScoreInput(this)
                setText(values[index])
                hint = label
                contentDescription = label
                // Only the two exact bar-number labels get a numeric keyboard.
                inputType = if (label == "起始小节" || label == "结束小节") InputType.TYPE_CLASS_NUMBER
                else InputType.TYPE_CLASS_TEXT
                isSingleLine = true
            }.also { field ->
                val row = ScoreUi.text(context, label, 13f, 0xFF786F63.toInt(), true).apply {
                    labelFor = field.id
                }
                ScoreUi.addFull(form, row, top = if (index == 0) 0 else 16, bottom = 7)
                ScoreUi.addFull(form, field)
            }
        }
        val error = ScoreUi.text(context, "", 13f, 0xFFA6533F.toInt()).apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ScoreUi.addFull(form, error, top = 10)
        val dialogBox = ScoreDialog.Builder(context)
            .setTitle(title)
            .setView(form)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()
        // The save button exists only once the dialog is shown. Replacing its listener here stops
        // automatic dismissal, so the dialog closes only after a successful apply.
        dialogBox.setOnShowListener {
            dialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val result = runCatching {
                    val trimmedValues = inputs.map { it.text.toString().trim() }
                    onApply(trimmedValues)
                }
                if (result.isSuccess) dialogBox.dismiss()
                result.exceptionOrNull()?.let { failure ->
                    error.text = failure.message ?: "请输入有效数值"
                    error.visibility = View.VISIBLE
                    // Posted so width and height are known after layout before the error is
                    // scrolled into view; the live region announces the text.
                    error.post {
                        error.requestRectangleOnScreen(Rect(0, 0, error.width, error.height), false)
                    }
                }
            }
        }
        dialogBox.show()
    }

    private fun endings() {
        val source = project()
        // Uses the canvas-selected bar, or bar 0, clamped to the bar indices. The ending range
        // containing it is computed once here and used by every command.
        val defaultBar = (canvas()?.selectedBar ?: 0).coerceIn(source.bars.indices)
        val range = ScoreSpanEditing.endingRange(source, defaultBar)
        menu("房子括号（当前第 ${defaultBar + 1} 小节）", listOf(
            "设置 / 修改起止小节和遍次", "上移", "下移", "恢复自动位置", "删除当前整段房子括号"
        )) { command ->
            if (command == 0) {
                // Fields are prefilled one-based. The passes field shows "1" when the bar has no
                // passes.
                fields("房子括号范围", listOf("起始小节", "结束小节", "演奏遍次，例如 1 或 2,3"), listOf(
                    (range.first + 1).toString(), (range.last + 1).toString(),
                    source.bars[defaultBar].endingPasses.joinToString(",").ifBlank { "1" }
                )) { parsed ->
                    val start = parsed[0].toIntOrNull()?.minus(1) ?: error("请输入起始小节")
                    // error() throws, and fields shows the message. Input is converted to
                    // zero-based, so "3" becomes 2.
                    val end = parsed[1].toIntOrNull()?.minus(1) ?: error("请输入结束小节")
                    // Splits on both ASCII and full-width commas: "2，3" gives [2, 3]. An empty
                    // entry fails to parse.
                    val passes = parsed[2].split(',', '，').map {
                        it.trim().toIntOrNull() ?: error("遍次使用 1–8，用逗号分隔")
                    }
                    // Validation happens before change, so bad input leaves the project untouched
                    // and the dialog open.
                    if (start !in project().bars.indices || start > end || end !in project().bars.indices || passes.any { it !in 1..8 })
                        throw IllegalArgumentException("小节范围或遍次不正确")
                    change {
                        val target = project()
                        // The old range is cleared before setEnding, so moving or shrinking an
                        // ending leaves no stale passes behind.
                        range.forEach { target.bars[it].endingPasses = emptyList(); target.bars[it].endingOffset = 0f }
                        ScoreSpanEditing.setEnding(target, start, end, passes)
                    }
                }
                return@menu
            }
            change {
                // Applies to every bar of the range captured when the menu opened. The offset
                // moves in steps of 6 within -12..60.
                for (bar in range) {
                    val state = project().bars[bar]
                    when (command) {
                        1 -> state.endingOffset = (state.endingOffset - 6f).coerceAtLeast(-12f)
                        2 -> state.endingOffset = (state.endingOffset + 6f).coerceAtMost(60f)
                        3 -> state.endingOffset = 0f
                        4 -> { state.endingPasses = emptyList(); state.endingOffset = 0f }
                    }
                }
            }
        }
    }

    private fun staffGroups() {
        val source = project()
        if (source.parts().size < 2) {
            message("先在声部设置添加钢琴左右手或两个声部")
            return
        }
        // The extra last item, at position groups.size, creates a new group.
        val groups = ScoreSpanEditing.groups(source)
        menu(
            "声部组括号",
            groups.mapIndexed { index, group -> "编辑第 ${index + 1} 组 · ${ScoreSpanEditing.groupParts(source, group).joinToString("、") { source.parts()[it].name }}" } +
                listOf("新增声部组")
        ) { choice ->
            if (choice == groups.size) {
                groupMembers(null)
                return@menu
            }
            menu("声部组括号位置", listOf("大括号 {", "方括号 [", "左移", "右移", "恢复自动位置", "隐藏此组括号", "更改组内声部")) { command ->
                if (command == 6) { groupMembers(choice); return@menu }
                change {
                    val target = project()
                    // Part ids are ensured first, because the stored groups below reference partId
                    // with !!.
                    ScoreSpanEditing.ensurePartIds(target)
                    // When no groups are stored yet, the computed groups are saved as a list keyed
                    // by partId. choice then indexes it in the order groups() returned when the
                    // menu was built.
                    val persistent = target.staffGroups ?: ScoreSpanEditing.groups(target).map { group ->
                        group.copy(partIds = ScoreSpanEditing.groupParts(target, group).map { target.parts()[it].partId!! })
                    }.toMutableList().also { target.staffGroups = it }
                    val current = persistent.getOrNull(choice) ?: return@change
                    when (command) {
                        0 -> current.style = "brace"
                        1 -> current.style = "bracket"
                        // Moves in steps of 4 within -24..8. Reset restores offset 0 and the brace
                        // style.
                        2 -> current.offsetX = (current.offsetX - 4f).coerceAtLeast(-24f)
                        3 -> current.offsetX = (current.offsetX + 4f).coerceAtMost(8f)
                        4 -> { current.offsetX = 0f; current.style = "brace" }
                        5 -> current.style = "none"
                    }
                    // Every group edit also turns on the all-parts display.
                    target.showAllParts = true
                }
            }
        }
    }

    private fun groupMembers(groupIndex: Int?) {
        val source = project()
        // A null groupIndex means a new group with nothing preselected; otherwise the group's
        // current parts start checked.
        val membership = groupIndex?.let { ScoreSpanEditing.groups(source).getOrNull(it) }
            ?.let { ScoreSpanEditing.groupParts(source, it) }.orEmpty()
        // The multi-choice callback updates this array, and save reads it.
        val checkedParts = source.parts().indices.map { it in membership }.toBooleanArray()
        val dialog = ScoreDialog.Builder(context)
            .setTitle("选择同组声部（至少两个）")
            .setMultiChoiceItems(source.parts().map { it.name }.toTypedArray(), checkedParts) { _, i, checked ->
                checkedParts[i] = checked
            }
            .setPositiveButton("保存声部组", null)
            .setNegativeButton("取消", null).create()
        dialog.setOnShowListener {
            // The listener is set after show so that picking fewer than two parts keeps the dialog
            // open. The selected part indices go to setGroupMembers along with groupIndex.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val selected = checkedParts.indices.filter { checkedParts[it] }
                if (selected.size < 2) {
                    message("请至少选择两个声部")
                    return@setOnClickListener
                }
                change {
                    ScoreSpanEditing.setGroupMembers(project(), groupIndex, selected)
                    project().showAllParts = true
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
