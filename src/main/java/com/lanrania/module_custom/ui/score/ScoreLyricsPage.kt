/*
 * The LYRICS page of ScoreFlowActivity for the work activity.projectId. The score is drawn on top
 * (its words under the notes) and a tap selects a note of the main part. Per verse (1–4) a text box
 * holds the verse's lyrics, filled from ScoreLyrics.current/draft; 应用 spreads it over the sounding
 * notes with ScoreLyrics.prepare and apply (the verse's draft then holds what was applied), from the
 * first note or from the selected one; 逐字编辑 opens ScoreLyricEditor. The selected note's word is
 * set with ScoreLyrics.setWord (with syllableSuggestion as a hint), after which the selection moves
 * on to ScoreLyrics.nextTarget, and pending lyrics of deleted notes go back onto the selected note
 * with ScoreEditing.restoreLyric. Every change is an edit of the work's ScoreEditSession. AI 写词
 * hands the verse and its text to AI_LYRICS through activity.lyrics, which brings back the text to
 * show when that page is left.
 */
package com.lanrania.module_custom.ui.score

import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class ScoreLyricsPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val session = activity.projectId?.let { ScoreEditSession.of(activity, it) }
    private val handed = activity.lyrics.also { activity.lyrics = null }
    private var verse = handed?.first ?: 1
    private var fromSelected = false
    private val canvas = ScoreCanvasView(activity)
    private lateinit var box: EditText
    private lateinit var word: EditText
    private lateinit var status: TextView
    private lateinit var syllables: TextView
    private lateinit var pending: LinearLayout
    private var left = false

    override fun view(): View = ScoreEditSession.page(activity, session, { left }, ::form)

    private fun form(content: LinearLayout, session: ScoreEditSession) = with(ScoreUi) {
        with(activity) {
            canvas.setBackgroundColor(Color.WHITE)
            content.addFull(canvas)
            status = text("", 12f, MUTED)
            content.addFull(status, top = 6)
            content.addFull(chips((1..4).map { "第 $it 段" }, verse - 1) { verse = it + 1; fill(); refresh() }, top = 12)
            box = EditText(this).apply {
                styleScoreInput(); minLines = 4; gravity = Gravity.TOP
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                hint = "每行一句；中文一字一音，英文按空格分词"
            }
            content.addFull(box, top = 8)
            content.addFull(chips(listOf("从第一个音起", "从选中的音起"), 0) { fromSelected = it == 1 }, top = 8)
            content.addFull(row(button("应用", true) { spread(session) }, button("逐字编辑") { detail(session) },
                button("AI 写词") { activity.lyrics = verse to box.text.toString(); activity.open(ScorePage.AI_LYRICS) }), top = 8)
            content.addFull(sectionHeader("选中音符的字词", 20, 0))
            word = EditText(this).apply { styleScoreInput(); isSingleLine = true; hint = "该音的字词（留空即清除）" }
            word.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    syllables.text = ScoreLyrics.syllableSuggestion(s.toString().trim()).takeIf { it.size > 1 }?.let { "音节建议：${it.joinToString(" · ")}" } ?: ""
                }
            })
            content.addFull(word, top = 8)
            syllables = text("", 12f, MUTED)
            content.addFull(syllables, top = 4)
            content.addFull(button("设为该音的字词") { setWord(session) }, top = 8)
            content.addFull(sectionHeader("待恢复的歌词（已删除音符上的字词）", 20, 0))
            pending = vertical(0, 0)
            content.addFull(pending, top = 8)
            canvas.project = session.project
            canvas.onSelect = { bar, note -> session.part = 0; session.bar = bar; session.note = note; session.range = emptySet(); refresh() }
            session.onChange = { canvas.project = session.project; refresh() }
            if (handed != null) box.setText(handed.second) else fill()
            refresh()
        }
    }

    /** The id of the selected note of the main part, or null. */
    private fun selected(p: ScoreProject): String? {
        val session = session ?: return null
        return if (session.part == 0) p.bars.getOrNull(session.bar)?.notes?.getOrNull(session.note)?.id else null
    }

    /** Shows the verse's lyrics as the work has them now. */
    private fun fill() {
        val session = session?.takeIf { it.ready } ?: return
        box.setText(ScoreLyrics.draft(ScoreLyrics.current(session.project, verse)))
    }

    /** Shows the selection, the selected note's word in this verse and the verse's pending lyrics. */
    private fun refresh() = with(ScoreUi) {
        val session = session?.takeIf { it.ready && !left } ?: return
        val p = session.project
        canvas.selectedBar = session.bar; canvas.selectedNote = if (session.part == 0) session.note else -1
        canvas.invalidate()
        val note = selected(p)?.let { id -> p.allNotes().first { it.id == id } }
        status.text = if (note == null) "点按曲谱中的音符以选中它" else "选中：第 ${session.bar + 1} 小节第 ${session.note + 1} 个音 · ${note.label()}"
        word.setText(note?.let { if (verse == 1) it.lyric else it.verses[verse].orEmpty() } ?: "")
        pending.removeAllViews()
        val waiting = p.pendingLyrics.withIndex().filter { it.value.verse == verse }
        if (waiting.isEmpty()) pending.addFull(activity.text("本段没有待恢复的歌词", 13f, MUTED))
        waiting.forEach { (index, lyric) ->
            pending.addFull(activity.row(activity.text("「${lyric.text}」", 15f, 0xFF252019.toInt()), activity.button("恢复到选中音符") {
                if (session.edit("恢复歌词") { q ->
                        require(session.part == 0 && session.note >= 0) { "请先选择一个音符" }
                        ScoreEditing.restoreLyric(q, index, NoteAddress(session.bar, session.note))
                    }) fill()
            }), top = 6)
        }
    }

    private fun spread(session: ScoreEditSession) {
        val text = box.text.toString()
        val verse = verse
        if (session.edit("应用歌词") { p ->
                val start = if (fromSelected) requireNotNull(selected(p)) { "请先选择一个音符" } else null
                val lines = ScoreLyrics.prepare(p, text, verse, start)
                ScoreLyrics.apply(p, lines, verse)
                ScoreLyrics.draft(lines).let { if (verse == 1) p.lyricsDraft = it else p.lyricDrafts[verse] = it }
            }) { fill(); session.message("已应用第 $verse 段歌词") }
    }

    private fun detail(session: ScoreEditSession) {
        val verse = verse
        ScoreLyricEditor.show(activity, session.project, box.text.toString(), verse) { lines ->
            if (session.edit("逐字编辑歌词") { p -> ScoreLyrics.apply(p, lines, verse) } && this.verse == verse) fill()
        }
    }

    private fun setWord(session: ScoreEditSession) {
        val text = word.text.toString()
        val id = selected(session.project)
        if (session.edit("设置字词") { p -> ScoreLyrics.setWord(p, requireNotNull(id) { "请先选择一个音符" }, text, verse) }) {
            // The selection goes on to the next note that can take a word, ready for the next word.
            ScoreLyrics.nextTarget(session.project, id!!, verse)?.let { ScoreMeasureEditing.address(session.project, it.id) }
                ?.let { session.bar = it.bar; session.note = it.note; refresh() }
            fill()
        }
    }

    override fun leave() {
        left = true
        session?.onChange = null
    }

    private companion object { const val MUTED = 0xFF786F63.toInt() }
}
