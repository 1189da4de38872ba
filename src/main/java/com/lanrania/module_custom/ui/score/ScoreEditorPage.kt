/*
 * The EDITOR page of ScoreFlowActivity for the work activity.projectId. The score is drawn by a
 * ScoreCanvasView in a zoomable ScoreViewport inside a vertical ScrollView; the toolbar holds undo,
 * redo, the work's other pages and the way back to the library; the tool rows below write and
 * change notes. Every change goes through the work's ScoreEditSession (selection, history,
 * saving), so the pages of the same work see one state. Taps select a note or the blank of a bar,
 * a long press selects a range of the main part. Digits enter a note or rest after the selection
 * (插入) or give the selected notes a new degree (改写). A selected part other than the main one is
 * edited by switching it in as the main part for the change, since ScoreEditing and
 * ScoreMeasureEditing work on the main part. New tools add rows in toolRows; the notation tools
 * (ScoreEditorTools) add theirs at the end.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ScoreEditorPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val session = activity.projectId?.let { ScoreEditSession.of(activity, it) }
    private val canvas = ScoreCanvasView(activity)
    private val viewport = ScoreViewport(activity, canvas)
    private val buttons = HashMap<String, TextView>()
    private lateinit var status: TextView
    private var rewrite = false
    private var inputTicks = 480
    private var left = false
    private var bound = false
    private val tools by lazy { ScoreEditorTools(activity, session!!, canvas, ::targets, ::inPart, ::notes, ::insertClip, ::select) }

    override fun view(): View = with(ScoreUi) {
        with(activity) {
            val root = vertical(0, 0)
            val session = session ?: return root.apply { addFull(infoCard("没有要编辑的作品", "请从作品库打开一首曲谱。"), top = 16) }
            root.addView(buttonRow(listOf(
                "撤销" to { session.undo() }, "重做" to { session.redo() },
                "歌曲信息" to { activity.open(ScorePage.SONG_INFO) }, "歌词" to { activity.open(ScorePage.LYRICS) },
                "播放" to { activity.open(ScorePage.PLAYBACK) }, "导出" to { activity.open(ScorePage.EXPORT) },
                "作品库" to { activity.finish() }
            )))
            status = text("正在打开作品…", 12f, 0xFF786F63.toInt()).apply { setPadding(dp(16), dp(6), dp(16), dp(6)) }
            root.addFull(status)
            val body = FrameLayout(this)
            root.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            session.whenReady {
                if (left) return@whenReady
                session.failure?.let {
                    body.addView(vertical().apply { addFull(infoCard("打开失败", it, "返回") { activity.back() }) })
                    status.text = ""
                    return@whenReady
                }
                if (session.readOnly) root.addView(vertical(16, 4).apply {
                    addFull(infoCard("存储空间不足 · 只读保护", "可以查看和播放，修改不会保存。请先导出备份，再清理存储空间。"))
                }, 1)
                referenceView(session.project.referenceImage)?.let { root.addView(it, root.indexOfChild(body), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160))) }
                body.addView(ScrollView(this).apply {
                    setBackgroundColor(Color.WHITE)
                    addView(viewport, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                })
                root.addFull(vertical(8, 6).apply { toolRows().forEach { (title, row) -> addFull(labelled(title, row), top = 2) } })
                bind(session)
            }
            root
        }
    }

    /** The tool rows under the score, top to bottom: a title and its row of controls. */
    private fun toolRows(): List<Pair<String, View>> = with(ScoreUi) {
        with(activity) {
            listOf(
                "方式" to chips(listOf("插入", "改写"), if (rewrite) 1 else 0) { rewrite = it == 1 },
                "音符" to buttonRow((1..7).map { degree -> "$degree" to { digit(degree) } } + ("0 休止" to { digit(0) })),
                "时值" to chips(durations.map { it.first }, durations.indexOfFirst { it.second == inputTicks }) { duration(durations[it].second) },
                "修改" to buttonRow(listOf(
                    "附点" to ::dot, "高八度" to { octave(1) }, "低八度" to { octave(-1) }, "♯" to { accidental(1) },
                    "♭" to { accidental(-1) }, "♮" to { natural() }, "升半音" to { transpose(1) }, "降半音" to { transpose(-1) }
                )),
                "删除" to buttonRow(listOf("删除音符" to ::deleteNotes, "删除小节" to ::deleteBar))
            ) + tools.rows().map { (title, items) -> title to buttonRow(items) }
        }
    }

    private val durations = listOf("全音" to 1920, "二分" to 960, "四分" to 480, "八分" to 240, "十六分" to 120, "三十二分" to 60)

    private fun buttonRow(items: List<Pair<String, () -> Unit>>): HorizontalScrollView = with(ScoreUi) {
        with(activity) {
            HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                val row = horizontal().apply { setPadding(dp(8), dp(4), dp(8), dp(4)) }
                items.forEach { (label, action) ->
                    row.addView(button(label) { action() }.apply {
                        textSize = 13f; minHeight = dp(40); setPadding(dp(12), dp(6), dp(12), dp(6))
                        buttons[label] = this
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
                }
                addView(row)
            }
        }
    }

    private fun labelled(title: String, row: View): View = with(ScoreUi) {
        with(activity) {
            horizontal().apply {
                addView(text(title, 12f, 0xFF786F63.toInt()), LinearLayout.LayoutParams(dp(36), ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(row, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
    }

    private fun bind(session: ScoreEditSession) {
        bound = true
        canvas.project = session.project
        session.onChange = { canvas.project = session.project; refresh() }
        session.onStatus = ::refresh
        canvas.onSelect = { bar, note -> select(0, bar, note) }
        canvas.onPartSelect = { part, bar, note -> select(part, bar, note) }
        canvas.onRange = { fromBar, fromNote, toBar, toNote ->
            val p = session.project
            val from = p.bars.getOrNull(fromBar)?.notes?.getOrNull(fromNote)?.id
            val to = p.bars.getOrNull(toBar)?.notes?.getOrNull(toNote)?.id
            if (from != null && to != null) {
                session.range = ScoreEditing.range(p, from, to).map { p.bars[it.bar].notes[it.note].id }.toSet()
                session.part = 0; session.bar = toBar; session.note = toNote
                refresh()
            }
        }
        val restore = canvas.onSceneReady
        canvas.onSceneReady = { restore?.invoke(); refresh() }
        canvas.onSpanSelected = { status.text = "已选择连线：拖动把手调整位置与弧度" }
        canvas.onSpanChange = { index, link -> session.edit("调整连线") { p -> ScoreSpanEditing.replaceLink(p, index, link) } }
        session.viewport?.let(viewport::restore) ?: canvas.requestNoteOnScreen(session.bar, session.note, false, session.part)
        refresh()
    }

    private fun select(part: Int, bar: Int, note: Int) {
        val session = session ?: return
        session.part = part; session.bar = bar; session.note = note; session.range = emptySet()
        refresh()
    }

    /** Shows the session's selection, history and save state. */
    private fun refresh() {
        val session = session?.takeIf { it.ready && !left } ?: return
        canvas.selectedBar = session.bar; canvas.selectedNote = session.note; canvas.selectedIds = session.range
        canvas.invalidate()
        listOf("撤销" to session.history.canUndo, "重做" to session.history.canRedo).forEach { (label, on) ->
            buttons[label]?.apply { isEnabled = on; alpha = if (on) 1f else 0.45f }
        }
        val where = when {
            session.range.isNotEmpty() -> "已选 ${session.range.size} 个音"
            session.note >= 0 -> "第 ${session.bar + 1} 小节第 ${session.note + 1} 个音"
            else -> "第 ${session.bar + 1} 小节"
        }
        status.text = listOf("选中：${session.project.parts()[session.part].name} · $where", if (canvas.layoutPending) "正在排版…" else "", session.saveState)
            .filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /** The selected notes of p: the range, or the selected note. */
    private fun targets(p: ScoreProject): List<NoteAddress> {
        val session = session!!
        return if (session.part == 0 && session.range.isNotEmpty()) ScoreEditing.addresses(p).filter { p.bars[it.bar].notes[it.note].id in session.range }
        else listOfNotNull(NoteAddress(session.bar, session.note).takeIf { session.note >= 0 })
    }

    /** Runs change with the selected part as the main part of p. */
    private fun inPart(p: ScoreProject, change: (ScoreProject) -> Unit) {
        val part = session!!.part
        if (part > 0) ScoreEditing.switchPart(p, part - 1)
        change(p)
        if (part > 0) ScoreEditing.switchPart(p, part - 1)
    }

    /** Changes the selected notes; without a selection the edit is refused. */
    private fun notes(label: String, change: (ScoreProject, List<NoteAddress>) -> Unit): Boolean = session!!.edit(label) { p ->
        inPart(p) { q -> change(q, targets(q).also { require(it.isNotEmpty()) { "请先选择音符" } }) }
    }

    private fun replace(p: ScoreProject, list: List<NoteAddress>, change: (ScoreNote) -> ScoreNote) =
        list.forEach { p.bars[it.bar].notes[it.note] = change(p.bars[it.bar].notes[it.note]) }

    private fun digit(degree: Int) {
        if (rewrite) notes("改音") { p, list -> replace(p, list) { ScoreEditing.replacePitch(it, degree, it.octave, it.ticks).apply { alter = 0 } } }
        else insert(degree)
    }

    private fun insert(degree: Int) = insertClip("输入音符", ScoreClip(listOf(ScoreNote(degree = degree, ticks = inputTicks)), emptyList()))

    /** Inserts clip after the selection (or at the end of the selected bar) and selects its last note. */
    private fun insertClip(label: String, clip: ScoreClip) {
        val session = session!!
        var at: NoteAddress? = null
        val done = session.edit(label) { p ->
            inPart(p) { q ->
                val after = targets(q).lastOrNull()
                at = ScoreMeasureEditing.insert(q, after?.bar ?: session.bar, after?.note ?: -1, clip)
            }
        }
        if (done) at?.let { select(session.part, it.bar, it.note); canvas.requestNoteOnScreen(it.bar, it.note, true, session.part) }
    }

    private fun octave(delta: Int) = notes("改八度") { p, list ->
        replace(p, list) { if (it.degree == 0) it else ScoreEditing.replacePitch(it, it.degree, it.octave + delta, it.ticks) }
    }

    private fun accidental(alter: Int) = notes("改升降") { p, list ->
        replace(p, list) { if (it.degree == 0) it else ScoreEditing.replacePitch(it, it.degree, it.octave, it.ticks).apply { this.alter = alter; explicitNatural = alter == 0 } }
    }

    /** An explicit natural on the selected notes that have a pitch. */
    private fun natural() = notes("还原号") { p, list ->
        list.map { p.bars[it.bar].notes[it.note] }.filter { it.degree > 0 }.forEach { ScoreGraceNotes.natural(it, p.key, p.notation) }
    }

    private fun transpose(semitones: Int) = notes("移调") { p, list -> ScoreEditing.transpose(p, list, semitones) }

    /** Sets the duration of new notes and of the selected ones; longer notes flow over the bar line. */
    private fun duration(ticks: Int) {
        inputTicks = ticks
        val session = session?.takeIf { it.ready } ?: return
        if (session.note >= 0 || session.range.isNotEmpty()) retime("改时值") { ticks }
    }

    private fun dot() = retime("附点") { ScoreRhythm.dotted(it.ticks, (ScoreRhythm.dots(it) + 1) % 3) }

    private fun retime(label: String, ticks: (ScoreNote) -> Int) {
        val session = session!!
        val id = if (session.part == 0) session.project.bars.getOrNull(session.bar)?.notes?.getOrNull(session.note)?.id else null
        val done = notes(label) { p, list ->
            replace(p, list) { ScoreEditing.replacePitch(it, it.degree, it.octave, ticks(it)) }
            ScoreMeasureEditing.reflow(p, list.first().bar)
        }
        if (done) id?.let { ScoreMeasureEditing.address(session.project, it) }?.let { select(0, it.bar, it.note) }
    }

    private fun deleteNotes() {
        val session = session!!
        val first = targets(session.project).firstOrNull()
        if (notes("删除音符") { p, list -> ScoreEditing.delete(p, list) } && first != null) select(session.part, first.bar, first.note - 1)
    }

    private fun deleteBar() {
        val session = session!!
        if (session.edit("删除小节") { p -> ScoreEditing.deleteBar(p, session.bar) }) select(session.part, session.bar, -1)
    }

    override fun leave() {
        left = true
        val session = session ?: return
        session.onChange = null; session.onStatus = null
        if (bound) { session.viewport = viewport.capture(); tools.leave() }
    }
}
