/*
 * The SONG_INFO page of ScoreFlowActivity: the work's title, credits, memo, tags, key, tempo,
 * meter, bars per line, pickup, and the notation and instrument of the part selected in the
 * editor. 保存 applies them as one edit of the work's ScoreEditSession, so the limits and messages
 * are ScoreProject.validate's and the change is saved and undone like any other; a new meter is
 * followed by ScoreMeasureEditing.organize. A refused change keeps the fields as typed.
 */
package com.lanrania.module_custom.ui.score

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

class ScoreSongInfoPage(private val activity: ScoreFlowActivity) : ScoreFlowActivity.Page {
    private val session = activity.projectId?.let { ScoreEditSession.of(activity, it) }
    private val instruments = listOf("钢琴", "钢琴采样", "吉他", "吉他采样", "古筝", "管风琴", "正弦", "鼓组")
    private var left = false

    override fun view(): View = ScoreEditSession.page(activity, session, { left }, ::form)

    private fun form(content: LinearLayout, session: ScoreEditSession) = with(ScoreUi) {
        with(activity) {
            val p = session.project
            val part = p.parts()[session.part]
            fun field(label: String, value: String, number: Boolean = false, lines: Int = 1) = EditText(this).apply {
                styleScoreInput()
                hint = label; setText(value); isSingleLine = lines == 1
                if (number) inputType = InputType.TYPE_CLASS_NUMBER else if (lines > 1) minLines = lines
                content.addFull(text(label, 13f, MUTED), top = 12)
                content.addFull(this, top = 6)
            }
            fun <T> choice(label: String, values: List<T>, value: T, names: (T) -> String = { "$it" }): () -> T {
                var chosen = value
                content.addFull(text(label, 13f, MUTED), top = 12)
                val row = chips(values.map(names), values.indexOf(value)) { chosen = values[it] }
                content.addFull(row, top = 6)
                // A chosen value past the right edge is scrolled into view.
                row.post { (row.getChildAt(0) as ViewGroup).getChildAt(values.indexOf(value))?.takeIf { it.right > row.width }?.let { row.scrollTo(it.left - dp(16), 0) } }
                return { chosen }
            }
            val title = field("标题", p.title)
            val subtitle = field("副标题", p.subtitle)
            val lyricist = field("作词", p.lyricist)
            val composer = field("作曲", p.composer)
            val arranger = field("编曲", p.arranger)
            val memo = field("备注", p.memo, lines = 3)
            val tags = field("标签（以空格或逗号分隔）", p.tags.joinToString(" "))
            val key = choice("调号", ScoreEngraving.fifths.keys.toList(), p.key) { "$it 调" }
            val bpm = field("速度（每分钟拍数）", "${p.bpm}", number = true)
            val beats = field("每小节拍数", "${p.beats}", number = true)
            val beatUnit = choice("以几分音符为一拍", listOf(2, 4, 8, 16), p.beatUnit) { "$it 分音符" }
            val perLine = choice("每行小节数", (1..4).toList(), p.measuresPerLine) { "每行 $it 小节" }
            val pickup = choice("弱起", listOf(false, true), p.pickup) { if (it) "首小节为弱起" else "无弱起" }
            content.addFull(sectionHeader("当前声部：${part.name}", 16, 0))
            val notation = choice("记谱方式", ScoreNotation.types, part.notation)
            val instrument = choice("乐器", (instruments + part.instrument).distinct(), part.instrument)
            content.addFull(button("保存", true) {
                session.edit("保存歌曲信息") { q ->
                    val meter = q.beats to q.beatUnit
                    q.title = title.text.toString().trim(); q.subtitle = subtitle.text.toString().trim()
                    q.lyricist = lyricist.text.toString().trim(); q.composer = composer.text.toString().trim()
                    q.arranger = arranger.text.toString().trim(); q.memo = memo.text.toString()
                    q.tags = tags.text.split(Regex("[\\s,，、]+")).filter { it.isNotBlank() }.toMutableList()
                    q.key = key(); q.bpm = bpm.text.toString().toIntOrNull() ?: 0
                    q.beats = beats.text.toString().toIntOrNull() ?: 0; q.beatUnit = beatUnit()
                    q.measuresPerLine = perLine(); q.pickup = pickup()
                    if (session.part == 0) { q.notation = notation(); q.instrument = instrument() }
                    else q.otherParts[session.part - 1].apply { this.notation = notation(); this.instrument = instrument() }
                    if (q.beats to q.beatUnit != meter) ScoreMeasureEditing.organize(q)
                }.let { if (it) session.message("已保存歌曲信息") }
            }, top = 20)
        }
    }

    override fun leave() { left = true }

    private companion object { const val MUTED = 0xFF786F63.toInt() }
}
