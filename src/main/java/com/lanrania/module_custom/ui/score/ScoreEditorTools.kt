/*
 * The notation tools of the EDITOR page: tuplets, ties, slurs and lyric extensions with the span
 * editor (ScoreSpanEditor), chord symbols, grace notes, ornaments and techniques, fingering,
 * quantizing, copy/cut/paste, the part being edited, the checks and saving as a template. rows()
 * gives ScoreEditorPage two rows of buttons that open these menus and dialogs. Every change goes
 * through the work's ScoreEditSession, most through the page's notes() (the selected notes of the
 * selected part), so it lands in the history and the save queue, and a refusal shows the model's
 * message. The clipboard lasts for the app's run, so a clip can be pasted into another work.
 * leave() stops a template still being written.
 */
package com.lanrania.module_custom.ui.score

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Every button handler reads the live project through session when it is tapped, so no project
 * state is kept here; the only state is the shared clip and the pending template save.
 */
internal class ScoreEditorTools(
    private val activity: ScoreFlowActivity,
    private val session: ScoreEditSession,
    private val canvas: ScoreCanvasView,
    /** The selected notes of p, with the selected part as p's main part. */
    private val targets: (ScoreProject) -> List<NoteAddress>,
    /** Runs a change with the selected part switched in as the main part. */
    private val inPart: (ScoreProject, (ScoreProject) -> Unit) -> Unit,
    /** An edit of the selected notes, refused without a selection. */
    private val notes: (String, (ScoreProject, List<NoteAddress>) -> Unit) -> Boolean,
    /** Inserts a clip after the selection and selects its last note. */
    private val insert: (String, ScoreClip) -> Unit,
    private val select: (Int, Int, Int) -> Unit,
) {
    companion object {
        /**
         * Lives in the companion, so every ScoreEditorTools instance shares it: copy() and cut()
         * write it, and paste() reads it.
         */
        private var clip: ScoreClip? = null
        /**
         * A single daemon thread, so template saves run one at a time in submission order and
         * never keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "score-editor-tools").apply { isDaemon = true } }
        /**
         * Brings template-save results back to the main thread, where session and the page's views
         * are used.
         */
        private val main = Handler(Looper.getMainLooper())
        private val stringNotations = listOf("吉他六线谱", "尤克里里四线谱", "贝司四线谱")
        private val grids = listOf("十六分" to 120, "三连八分" to 160, "八分" to 240, "四分" to 480)
        private val bases = listOf("全音" to 1920, "二分" to 960, "四分" to 480, "八分" to 240, "十六分" to 120, "三十二分" to 60)
        private val tupletNames = mapOf(3 to "三连音", 5 to "五连音", 6 to "六连音", 7 to "七连音")
    }

    /**
     * The span editor gets the project and canvas through lambdas, so each call sees the session's
     * current ones; every span change becomes one history step under one label.
     */
    private val spans = ScoreSpanEditor(activity, { session.project }, { block -> session.edit("编辑连线") { block() } }, { canvas })
    /**
     * The most recently submitted template save, kept so leave() can cancel it.
     */
    private var task: Future<*>? = null
    /**
     * Set by leave() and checked on the main thread, so a save that finishes later posts no
     * message.
     */
    private var left = false

    /**
     * The list order is the button order. copy is wrapped in a lambda because copy() returns Unit?
     * (from ?.let), which does not fit () -> Unit.
     */
    fun rows(): List<Pair<String, List<Pair<String, () -> Unit>>>> = listOf(
        "记号" to listOf("连音" to ::tuplets, "连线" to ::links, "和弦" to ::chord, "倚音" to ::graces,
            "装饰音" to ::ornaments, "技法" to ::techniques, "弦品" to ::fingering),
        "整理" to listOf("量化" to ::quantize, "复制" to { copy() }, "剪切" to ::cut, "粘贴" to ::paste,
            "声部" to ::parts, "检查" to ::checks, "存为模板" to ::saveTemplate)
    )

    fun leave() {
        left = true
        // cancel(true) interrupts the save if it is running, or drops it if it is still queued.
        task?.cancel(true)
    }

    /**
     * p is the project handed to an edit, so bar and note index that project's main part, which is
     * the selected part inside notes() and inPart.
     */
    private fun note(p: ScoreProject, at: NoteAddress) = p.bars[at.bar].notes[at.note]

    /** The first selected note, for prefilling a dialog. */
    private fun selected(): ScoreNote? =
        targets(session.project).firstOrNull()?.let { session.project.parts()[session.part].bars[it.bar].notes.getOrNull(it.note) }

    /** A dialog of text fields (and an optional extra view); it closes when apply returns true. */
    private fun form(title: String, labels: List<String>, values: List<String>, extra: View? = null, apply: (List<String>) -> Boolean) {
        val box = ScoreUi.vertical(activity, 0, 0)
        val inputs = labels.mapIndexed { index, label ->
            EditText(activity).apply {
                // A generated id lets the label's labelFor point at this field for accessibility;
                // values must have at least as many entries as labels.
                id = View.generateViewId()
                ScoreUi.styleScoreInput(this)
                setText(values[index]); hint = label; contentDescription = label; isSingleLine = true
            }.also { field ->
                ScoreUi.addFull(box, ScoreUi.text(activity, label, 13f, 0xFF786F63.toInt(), true).apply { labelFor = field.id }, top = if (index == 0) 0 else 12, bottom = 7)
                ScoreUi.addFull(box, field)
            }
        }
        extra?.let { ScoreUi.addFull(box, it, top = 10) }
        // The positive button gets no listener here; its listener is set once the dialog is shown,
        // so a click runs apply and the dialog stays open when apply returns false.
        val dialog = ScoreDialog.Builder(activity).setTitle(title).setView(box).setPositiveButton("确定", null).setNegativeButton("取消", null).create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Values are trimmed and passed in label order, which the callers destructure.
                if (apply(inputs.map { it.text.toString().trim() })) dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun tuplets() {
        // The chosen index maps to an action: with n ratio keys, 0..n-1 make that tuplet, n opens
        // ratio(), n+1 picks a new base duration and n+2 clears.
        val actuals = ScoreTuplets.ratios.keys.toList()
        ScoreChoiceSheet.show(activity, "连音", actuals.map { tupletNames[it] ?: "$it 连音" } + listOf("自定比例 / 嵌套连音", "更改连音时值", "取消连音")) { which ->
            when (which) {
                in actuals.indices -> notes("连音") { p, list -> ScoreTuplets.create(p, list, actuals[which]) }
                actuals.size -> ratio()
                actuals.size + 1 -> ScoreChoiceSheet.show(activity, "连音时值", bases.map { it.first }) { baseIndex ->
                    notes("连音时值") { p, list ->
                        ScoreTuplets.setDuration(list.map { note(p, it) }, base = bases[baseIndex].second)
                        // list is non-empty here because notes() refuses an empty selection, so
                        // list.first() is safe.
                        ScoreMeasureEditing.reflow(p, list.first().bar)
                    }
                }
                else -> notes("取消连音") { p, list ->
                    ScoreTuplets.clear(p, list.map { note(p, it) }, true)
                    ScoreMeasureEditing.reflow(p, list.first().bar)
                }
            }
        }
    }

    /** Any ratio, or one nested inside the selection's tuplets, through ScoreAdvancedRhythm. */
    private fun ratio() {
        val nested = CheckBox(activity).apply { text = "嵌套在已有连音组内" }
        // Text that does not parse is passed to create as 0. The lambda returns notes()'s Boolean,
        // so a refused edit keeps the form open with the model's message.
        form("自定比例连音", listOf("实际音数（2–16）", "占几个音的时值（1–16）"), listOf("3", "2"), nested) { (actual, normal) ->
            notes("连音") { p, list ->
                ScoreAdvancedRhythm.create(p, list, actual.toIntOrNull() ?: 0, normal.toIntOrNull() ?: 0, nested.isChecked)
                ScoreMeasureEditing.reflow(p, list.first().bar)
            }
        }
    }

    private fun links() {
        // The labels' order must match the kinds "tie", "slur" and "lyric" passed to connect. The
        // link always runs from the first to the last selected note, by note id.
        val labels = listOf("延音线", "连奏线", "歌词延长线")
        ScoreChoiceSheet.show(activity, "连线", labels + listOf("删除所选音符的连线", "调整连线、房子括号与声部组")) { which ->
            when (which) {
                in labels.indices -> notes(labels[which]) { p, list ->
                    ScoreEditing.connect(p, note(p, list.first()).id, note(p, list.last()).id, listOf("tie", "slur", "lyric")[which])
                }
                labels.size -> notes("删除连线") { p, list -> ScoreEditing.clearLinks(p, list.map { note(p, it).id }.toSet()) }
                else -> spans.show()
            }
        }
    }

    /**
     * The prefill comes from the first selected note only, but the same text is written to every
     * selected note.
     */
    private fun chord() = form("和弦", listOf("和弦（如 C、Am7、G7/B，留空清除）"), listOf(selected()?.chord.orEmpty())) { (text) ->
        notes("和弦") { p, list -> list.forEach { ScoreChords.set(note(p, it), text) } }
    }

    private fun graces() {
        val initial = selected()?.let { ScoreGraceNotes.text(it, session.project.key) }.orEmpty()
        form("倚音", listOf("倚音（如 6 7 或 #4 5'，空格分隔，留空清除）"), listOf(initial)) { (text) ->
            notes("倚音") { p, list ->
                list.forEach {
                    val host = note(p, it)
                    // parse runs once per note and toMutableList gives each host its own list.
                    // validate then checks the result against the key, notation and links.
                    host.graces = ScoreGraceNotes.parse(text, p.key).toMutableList()
                    ScoreGraceNotes.validate(host, p.key, p.notation, p.links)
                }
            }
        }
    }

    /**
     * For example, with three names this yields (0,2), (1,2), (1,1), (2,2), (2,1). Kind 0 appears
     * only once, with interval 2.
     */
    private fun ornaments() {
        // Each ornament with a whole-tone or a semitone auxiliary (ornamentInterval 2 or 1).
        val choices = listOf(0 to 2) + (1 until ScoreOrnaments.names.size).flatMap { listOf(it to 2, it to 1) }
        // The preselected entry is the index of the first selected note's (ornament, interval)
        // pair. It is -1 when there is no selection or the pair is not listed, for example (0,1).
        ScoreChoiceSheet.show(activity, "装饰音", choices.map { (kind, interval) ->
            if (kind == 0) ScoreOrnaments.names[0] else "${ScoreOrnaments.names[kind]} · ${if (interval == 2) "全音" else "半音"}"
        }, selected()?.let { choices.indexOf(it.ornament to it.ornamentInterval) } ?: -1) { which ->
            val (kind, interval) = choices[which]
            notes("装饰音") { p, list -> list.forEach { note(p, it).apply { ornament = kind; ornamentInterval = interval } } }
        }
    }

    private fun techniques() {
        val keys = ScorePerformance.techniques.keys.toList()
        // The keys and values lists come from the same map, so one index matches both;
        // indexOf(null) gives -1 when nothing is selected.
        ScoreChoiceSheet.show(activity, "演奏技法", ScorePerformance.techniques.values.toList(), keys.indexOf(selected()?.technique)) { which ->
            notes("演奏技法") { p, list -> list.forEach { note(p, it).technique = keys[which] } }
        }
    }

    private fun fingering() = ScoreChoiceSheet.show(activity, "弦品", listOf("自动分配全声部弦品", "填写所选音符的弦品")) { which ->
        if (which == 0) session.edit("自动弦品") { p ->
            val part = p.parts()[session.part]
            require(part.notation in stringNotations) { "弦品用于六线谱或四线谱声部" }
            ScoreNotation.optimize(part.bars.flatMap { it.notes }, p.key, part.notation, part.tuning, part.capo)
        } else form("弦品", listOf("弦:品，如 2:3；和弦用逗号分隔，留空清除"), listOf(selected()?.fingering.orEmpty())) { (text) ->
            notes("弦品") { p, list ->
                require(p.notation in stringNotations) { "弦品用于六线谱或四线谱声部" }
                list.forEach {
                    val target = note(p, it)
                    target.fingering = text; target.fingeringAuto = false
                    // Only non-empty text is checked against the pitch; empty text just clears the
                    // fingering and marks it as not automatic.
                    if (text.isNotEmpty()) requireNotNull(ScoreNotation.positions(target, p.key, p.notation, p.tuning, p.capo)) { "弦品与音高不符或无法分配" }
                }
            }
        }
    }

    /**
     * Indexes below grids.size snap to that grid's value. The extra last entry runs automatic
     * quantizing.
     */
    private fun quantize() = ScoreChoiceSheet.show(activity, "量化（全部声部）", grids.map { "对齐到${it.first}（${it.second}）" } + "自动量化（识别连音）") { which ->
        if (which < grids.size) session.edit("量化") { p -> ScoreEditing.quantize(p, grids[which].second) }
        else session.edit("自动量化") { p -> ScoreAutoQuantize.apply(p) }
    }

    /** The selection as a clip, or null after showing why it cannot be taken. */
    private fun capture(label: String): ScoreClip? = runCatching {
        var taken: ScoreClip? = null
        // The capture runs on a snapshot, so switching parts for it leaves the live project alone.
        // An empty selection throws, and onFailure shows the message with the label.
        inPart(session.project.snapshot()) { q -> taken = ScoreClip.capture(q, targets(q).also { require(it.isNotEmpty()) { "请先选择音符" } }) }
        taken!!
    }.onFailure { session.message("${label}未完成：${it.message}") }.getOrNull()

    private fun copy() = capture("复制")?.let { clip = it; session.message("已复制 ${it.notes.size} 个音符") }

    private fun cut() {
        val taken = capture("剪切") ?: return
        // The clip is replaced only when the delete succeeds, so a refused cut keeps the previous
        // clip; it is captured first, before the notes are gone.
        if (notes("剪切") { p, list -> ScoreEditing.delete(p, list) }) clip = taken
    }

    /**
     * With no clip, a prompt is shown instead.
     */
    private fun paste() = clip?.let { insert("粘贴", it.fresh()) } ?: session.message("请先复制或剪切音符")

    private fun parts() {
        val p = session.project
        // Entry 0 is the current main part and does nothing. Entry i switches to part i-1; for
        // example, entry 2 switches to part 1.
        val names = p.parts().mapIndexed { index, part -> if (index == 0) part.name else "编辑 ${part.name}" }
        ScoreChoiceSheet.show(activity, "声部", names + (if (p.showAllParts) "只显示当前声部" else "显示全部声部"), 0) { which ->
            when {
                which == names.size -> session.edit("显示声部") { q -> q.showAllParts = !q.showAllParts }
                // After a successful switch the chosen part is main, so the selection moves to
                // part 0 at the current bar.
                which > 0 -> if (session.edit("切换声部") { q -> ScoreEditing.switchPart(q, which - 1) }) select(0, session.bar, -1)
            }
        }
    }

    private fun checks() {
        val issues = ScoreIssues.collect(session.project)
        // An empty list shows a message and no dialog.
        if (issues.isEmpty()) return session.message("检查完成：未发现问题")
        ScoreDialog.Builder(activity).setTitle("检查 · ${issues.size} 项").setItems(issues.map { it.message }.toTypedArray()) { _, which -> issue(issues[which]) }
            .setPositiveButton("补齐欠拍小节") { _, _ -> fill() }.setNegativeButton("关闭", null).show()
    }

    /**
     * The issue's address is resolved against the project at tap time. "Ignore" creates
     * ignoredIssues when it is absent and adds the id, so ignoring twice stores it once.
     */
    private fun issue(issue: ScoreIssue) = ScoreChoiceSheet.show(activity, issue.message, listOf("定位到此处", "忽略此问题")) { which ->
        if (which == 0) {
            val at = issue.address(session.project)
            select(issue.part, at.bar, at.note)
            canvas.requestNoteOnScreen(at.bar, at.note, true, issue.part)
        } else session.edit("忽略问题") { p -> (p.ignoredIssues ?: mutableSetOf<String>().also { p.ignoredIssues = it }).add(issue.id) }
    }

    private fun fill() {
        // The check runs before the edit, so no history step is recorded when nothing is
        // underfull. filled is set inside the edit and reported only if the edit succeeds.
        if (ScoreIssues.collect(session.project).none { it.kind == "underfull" }) return session.message("没有需要补齐的欠拍小节")
        var filled = 0
        if (session.edit("补齐欠拍") { p -> filled = ScoreIssues.fillUnderfull(p) }) session.message("已用休止符补齐 $filled 个小节")
    }

    private fun saveTemplate() = form("存为模板", listOf("模板名称"), listOf(session.project.title)) { (name) ->
        val project = session.project.snapshot()
        // The snapshot is taken on the main thread before the worker starts. runCatching turns a
        // failed save into the message.
        task = worker.submit {
            val outcome = runCatching { ScoreTemplateStore(activity.applicationContext).save(project, name) }
            main.post {
                if (!left) session.message(outcome.fold({ "已存为模板「${it.name}」，新建曲谱时可在自定义模板中选用" }, { "存为模板未完成：${it.message}" }))
            }
        }
        // Returning true closes the form at once; the outcome arrives later as a message.
        true
    }
}
