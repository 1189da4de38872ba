/*
 * Shows a dialog that lists every lyric token of one verse with the notes it is bound to. From
 * there the user can edit, split, merge, skip, rebind or unbind tokens and change a line's kind,
 * and the result is checked before it is handed back. `lines` is built once, and `rows` is a flat
 * (line, token) view of it that `refresh` rebuilds after every change. Edits change `lines`
 * directly, and nothing is passed on until "apply": `ScoreLyrics.apply` runs against
 * `p.snapshot()`, and only if it succeeds does the `apply` callback receive `lines`. Failures
 * appear in a footer under the list.
 */
package com.lanrania.module_custom.ui.score

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

object ScoreLyricEditor {
    fun show(activity: Activity, p: ScoreProject, text: String, verse: Int, initialLines: List<ScoreLyricLine>? = null, apply: (List<ScoreLyricLine>) -> Unit) {
        val current = ScoreLyrics.current(p, verse)
        // `initialLines` are copied through `snapshot` so the caller's tokens are not edited
        // directly. Without them, the current verse is reused only when its non-blank token texts,
        // line by line with empty lines dropped, equal `ScoreLyrics.tokens` of each text line. For
        // example, current [[a,b]] against text "a b" matches only if tokens("a b") yields [a,b].
        // Any difference prepares the verse again from `text`.
        val lines = initialLines?.map { it.snapshot() }?.toMutableList() ?: if (current.map { it.tokens.map(ScoreLyricToken::text).filter(String::isNotBlank) }.filter(List<*>::isNotEmpty) == text.lines().map(ScoreLyrics::tokens).filter(List<*>::isNotEmpty)) current else ScoreLyrics.prepare(p, text, verse)
        val targets = p.allNotes().filter { it.degree > 0 }
        // Later lookups pair `targets[i]` with `addrs[i]`, so both filtered lists must hold the
        // same notes in the same order.
        val addrs = ScoreEditing.addresses(p).filter { p.bars[it.bar].notes[it.note].degree > 0 }
        val rows = mutableListOf<Pair<ScoreLyricLine, ScoreLyricToken>>()
        // The error footer stays hidden until "apply" fails, and the polite live region lets
        // screen readers announce its message.
        val error = ScoreUi.text(activity, "", 13f, 0xffa6533f.toInt()).apply {
            visibility = View.GONE
            setPadding(ScoreUi.dp(activity, 12), ScoreUi.dp(activity, 12), ScoreUi.dp(activity, 12), ScoreUi.dp(activity, 12))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A `convertView` is reused only if it is a `LinearLayout`. New rows get two
                // `TextView`s, child 0 for the title and child 1 for the binding, and the lines
                // below depend on those indices.
                val box = convertView as? LinearLayout ?: ScoreUi.vertical(activity, 0, 0).also { row->
                    row.styleScoreDialogRow()
                    ScoreUi.addFull(row, ScoreUi.text(activity, "", 15f, 0xff252019.toInt(), true))
                    ScoreUi.addFull(row, ScoreUi.text(activity, "", 13f, 0xff786f63.toInt()).apply { setLineSpacing(ScoreUi.dp(activity, 2).toFloat(), 1f) }, top = 6)
                }
                val (line, token) = rows[position]
                (box.getChildAt(0) as TextView).text = "${line.kind} · ${token.text.ifBlank { "待填歌词" }}"
                (box.getChildAt(1) as TextView).text = binding(targets, addrs, token, true)
                (box.getChildAt(1) as TextView).setTextColor(if (token.skipped || token.noteIds.isNotEmpty()) 0xff786f63.toInt() else 0xff9a6a24.toInt())
                // The spoken description uses the non-visual binding text, which names every note
                // instead of the shortened range.
                box.contentDescription = "${line.kind}，${token.text}，${binding(targets, addrs, token, false)}"
                return box
            }
        }
        // The footer is added as not selectable. Since there is no header, its list position
        // equals `adapter.count`.
        val list = ListView(activity).apply { styleScoreDialogList(); addFooterView(error, null, false); this.adapter = adapter }
        // Must run after every change to `lines` or its tokens, otherwise list positions would
        // point at stale tokens in `rows`.
        fun refresh() {
            rows.clear()
            lines.forEach { line -> line.tokens.forEach { rows += line to it } }
            error.visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
        // Opens a single-field input dialog. Whatever `apply` throws, such as a failed `require`,
        // keeps the dialog open and shows the message on the field.
        fun ask(title: String, initial: String, apply: (String) -> Unit) {
            val edit = EditText(activity).apply {
                id = View.generateViewId()
                ScoreUi.styleScoreInput(this)
                setText(initial)
                contentDescription = title
            }
            val dialog = ScoreDialog.Builder(activity).setTitle(title).setView(ScoreUi.vertical(activity, 0, 0).apply {
                ScoreUi.addFull(this, ScoreUi.text(activity, title, 13f, 0xff786f63.toInt(), true).apply { labelFor = edit.id }, bottom = 7)
                ScoreUi.addFull(this, edit)
            }).setPositiveButton("确定", null).setNegativeButton("取消", null).create()
            // The dialog stays open while the input is rejected.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                    // If `apply` throws, `refresh` and `dismiss` are both skipped.
                    runCatching { apply(edit.text.toString()); refresh(); dialog.dismiss() }.onFailure { edit.error = it.message ?: "请输入有效歌词"; edit.requestFocus() }
                }
            }
            dialog.show()
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val (line, token) = rows[position]
            ScoreDialog.Builder(activity).setTitle(token.text.ifBlank { "待填歌词" }).setItems(arrayOf("编辑字词", "拆分音节（可修改建议）", "与下一词合并", "选择音符 / 一字多音", "跳过 / 恢复此词", "段落类型", "解除绑定，移至待对齐")) { _, which ->
                when (which) {
                    0 -> ask("歌词", token.text) { require(it.isNotBlank()); token.text = it }
                    // The first syllable keeps the token's id and notes, later syllables get new
                    // random ids and no notes, and all keep the language. For example, "hello"
                    // entered as "hel lo" gives hel (old id, old notes) and lo (new id, unbound).
                    1 -> ask("空格分隔音节，英文为规则建议，请核对", ScoreLyrics.syllableSuggestion(token.text).joinToString(" ")) { syllables ->
                        val parts = syllables.trim().split(Regex("\\s+")).filter(String::isNotBlank); require(parts.isNotEmpty())
                        val index = line.tokens.indexOf(token); line.tokens.removeAt(index)
                        line.tokens.addAll(index, parts.mapIndexed { i, part -> ScoreLyricToken(if (i == 0) token.id else UUID.randomUUID().toString(), part, if (i == 0) token.noteIds.toMutableList() else mutableListOf(), token.language) })
                    }
                    // Merging appends the next token's text and joins both note lists without
                    // duplicates. The last token has no next token, so nothing happens and
                    // `refresh` is not called.
                    2 -> { val index = line.tokens.indexOf(token); line.tokens.getOrNull(index + 1)?.let {
                        token.text += it.text; token.noteIds = (token.noteIds + it.noteIds).distinct().toMutableList(); line.tokens.removeAt(index + 1); refresh()
                    } }
                    3 -> {
                        // Bar and note numbers are shown starting from 1.
                        val labels = addrs.mapIndexed { i, a -> "第 ${a.bar+1} 小节 · 音符 ${a.note+1}（${targets[i].label()}）" }
                        if (labels.isEmpty()) Toast.makeText(activity, "请先输入音符", Toast.LENGTH_SHORT).show() else {
                            // The end list starts at the chosen start, so `end` is relative to it.
                            // For example, start 2 and end 1 select `targets[2..3]`, while end 0
                            // binds exactly one note.
                            ScoreDialog.Builder(activity).setTitle("选择歌词起点").setItems(labels.toTypedArray()) { _, start ->
                                ScoreDialog.Builder(activity).setTitle("选择终点（选同一音符即一字一音）").setItems(labels.drop(start).toTypedArray()) { _, end ->
                                    val selected = targets.subList(start, start+end+1).map(ScoreNote::id)
                                    // Other tokens keep only the notes before the first newly selected one.
                                    lines.flatMap(ScoreLyricLine::tokens).filter { it !== token }.forEach { otherToken ->
                                        val offset = otherToken.noteIds.indexOfFirst(selected::contains)
                                        // For example, a token bound to [n1,n2,n3] when the new
                                        // selection begins at n2 keeps [n1], and n3 is dropped too
                                        // even if it was not selected.
                                        if (offset >= 0) otherToken.noteIds = otherToken.noteIds.take(offset).toMutableList()
                                    }
                                    // Binding notes also clears the skip flag.
                                    token.noteIds = selected.toMutableList(); token.skipped = false; refresh()
                                }.show().window?.decorView?.setElevation(0f)
                            }.show().window?.decorView?.setElevation(0f)
                        }
                    }
                    // Skipping clears the notes, and unskipping does not restore them.
                    4 -> { token.skipped = !token.skipped; if (token.skipped) token.noteIds.clear(); refresh() }
                    // The chosen index reads from a second list that must keep the same order as
                    // the displayed items.
                    5 -> ScoreDialog.Builder(activity).setTitle("段落类型").setItems(arrayOf("主歌", "副歌", "桥段", "前奏", "尾声")) { _, type -> line.kind = listOf("主歌", "副歌", "桥段", "前奏", "尾声")[type]; refresh() }.show().window?.decorView?.setElevation(0f)
                    // Unbinding leaves the token unskipped and waiting to be bound again.
                    6 -> { token.noteIds.clear(); token.skipped = false; refresh() }
                }
            }.show().window?.decorView?.setElevation(0f)
        }
        // Fills `rows` before the list is first shown.
        refresh()
        // The positive button starts with a null listener and gets its real one on show, so a
        // failed check does not close the dialog.
        val dialog = ScoreDialog.Builder(activity).setTitle("第 $verse 段 · 对齐预览与修正").setView(list).setPositiveButton("应用", null).setNegativeButton("取消", null).create()
        dialog.setOnShowListener { dialog.window?.decorView?.setElevation(0f); (dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The check runs against `p.snapshot()`, not `p`. Any exception becomes the footer
            // message, and in that case the callback is not invoked.
            runCatching { ScoreLyrics.apply(p.snapshot(), lines, verse); apply(lines); dialog.dismiss() }.onFailure {
                // Scrolling to `adapter.count` brings the footer with the message into view.
                error.text = it.message ?: "请检查歌词绑定后重试"; error.visibility = View.VISIBLE; list.requestLayout(); list.smoothScrollToPosition(adapter.count)
            }
        }) }
        dialog.show()
    }
    /**
     * Each id is found by its index in `targets`, then the address at the same index is taken. An
     * id that is missing gives -1, so `getOrNull` yields null and the token gets the
     * removed-target label. In visual mode, more than two notes collapse to first → last plus a
     * count; for example, 4 notes give "first → last · 共 4 音". The spoken form lists every note.
     */
    private fun binding(targets: List<ScoreNote>, addrs: List<NoteAddress>, token: ScoreLyricToken, visual: Boolean): String {
        if (token.skipped) return "已跳过"
        if (token.noteIds.isEmpty()) return "待绑定音符"
        val labels = token.noteIds.map { id ->
            addrs.getOrNull(targets.indexOfFirst { it.id == id })?.let { "第 ${it.bar+1} 小节第 ${it.note+1} 音" } ?: "目标已移除"
        }
        return if (visual && labels.size > 2) "${labels.first()} → ${labels.last()} · 共 ${labels.size} 音" else labels.joinToString(" → ")
    }
}
