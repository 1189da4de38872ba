/*
 * Builds the template-and-import screen entirely in code, with no layout file, using the ScoreUi
 * helpers. A vertical root holds a fixed header on top and a scrolling column below it. The column
 * holds a featured template card, an import card, quick-template chips, an instrument grid and
 * creation-aid rows. Every tappable element opens ScoreFlowActivity on a ScorePage, and some also
 * pass a templateName that preselects a template.
 */
package com.lanrania.module_custom.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreLegacy
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreThumbnailView
import com.lanrania.module_custom.ui.score.ScoreUi

class TemplateFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        // The helpers called below without a qualifier (header, card, text, dp, rounded and so on)
        // resolve against ScoreUi and the context receiver. The value of the inner block becomes
        // the fragment's view.
        return ScoreUi.run {
            with(requireContext()) {
                val root = LinearLayout(requireContext()).apply {
                    id = R.id.score_primary_shell
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(0xFFF7F5EF.toInt())
                    // The top and bottom insets are excluded from the padding here.
                    applyRemainingSafePadding(0, 0, 0, 0, applyTop = false, applyBottom = false)
                }
                // The header's trailing lambda opens template selection without a template name.
                root.addView(header("找到适合你的起点", "模板与导入", "搜索") {
                    ScoreFlowActivity.start(requireContext(), ScorePage.TEMPLATE_SELECT)
                })
                val content = vertical()
                // Preview project for the template card; its title shows the template name.
                val featured = runCatching { ScoreLegacy.template(requireContext(), "piano_jianpu").also { it.title = it.template } }.getOrNull()
                // The whole card is clickable and leads to the same page as the header action.
                val all = card(16) { ScoreFlowActivity.start(requireContext(), ScorePage.TEMPLATE_SELECT) }.apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // Only when a featured project exists is the 88×106 dp preview added. Without
                    // it, the text column starts at the card's left edge.
                    featured?.let { project ->
                        val preview = FrameLayout(requireContext()).apply {
                            background = rounded(0xFFFBF8F1.toInt(), 12)
                            // The thumbnail fills its rounded frame on both axes.
                            addView(ScoreThumbnailView(requireContext()).apply { this.project = project }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        }
                        addView(preview, LinearLayout.LayoutParams(dp(88), dp(106)).apply { marginEnd = dp(16) })
                    }
                    val copy = vertical(0, 0)
                    // The count is read live from ScoreLegacy.templates. For example, five entries
                    // would render as "5" followed by the label.
                    copy.addView(text(ScoreLegacy.templates.size.toString() + " 个内置模板", 11f, 0xFF8B6328.toInt(), true))
                    copy.addView(text("选择制谱模板", 18f, 0xFF1C1915.toInt(), true).apply { setPadding(0, dp(6), 0, 0) })
                    copy.addView(text("简谱、五线谱与弦线谱\n调式、拍号与声部已预设", 12f, 0xFF786F63.toInt()).apply {
                        setPadding(0, dp(8), 0, 0)
                        setLineSpacing(dp(3).toFloat(), 1.0f)
                    })
                    // Zero width with weight 1 lets the text column take whatever width the
                    // preview and the chevron leave.
                    addView(copy, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(text("›", 24f, 0xFF786F63.toInt()))
                }
                content.addFull(all)
                val importCard = card(16) { ScoreFlowActivity.start(requireContext(), ScorePage.IMPORT) }.apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(vertical(0, 0).apply {
                        addView(text("导入 MusicXML / MIDI", 15f, 0xFF1C1915.toInt(), true))
                        addView(text("转为可编辑曲谱，保留原文件", 12f, 0xFF786F63.toInt()).apply { setPadding(0, dp(6), 0, 0) })
                        addView(text("MusicXML 可保留歌词与基础和弦", 11f, 0xFF786F63.toInt()).apply { setPadding(0, dp(4), 0, 0) })
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(text("导入 ›", 12f, 0xFF8B6328.toInt(), true).apply { setPadding(dp(12), 0, 0, 0) })
                }
                content.addFull(importCard, top = 10)
                content.addView(sectionHeader("常用模板", topDp = 20, bottomDp = 8))
                // The chip index selects from a parallel list of template names. For example,
                // tapping the second chip passes "歌词". Both lists must keep the same length and
                // order, or a tap indexes the wrong name or goes out of bounds.
                content.addFull(chips(listOf("单旋律简谱", "歌词简谱", "吉他弹唱"), -1) { index ->
                    ScoreFlowActivity.start(requireContext(), ScorePage.TEMPLATE_SELECT, templateName = listOf("单旋律", "歌词", "吉他")[index])
                })
                content.addView(sectionHeader("按乐器开始", topDp = 20, bottomDp = 10))
                val lists = card(0).apply {
                    // Three rows of two instruments each. A 1 dp horizontal divider, inset 14 dp
                    // on each side, precedes every row except the first, so two dividers are drawn
                    // in total.
                    listOf(listOf("钢琴", "吉他"), listOf("尤克里里", "古筝"), listOf("声乐", "节奏")).forEachIndexed { rowIndex, values ->
                        if (rowIndex > 0) addView(View(requireContext()).apply { setBackgroundColor(0xFFEEE6D9.toInt()) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                            marginStart = dp(14)
                            marginEnd = dp(14)
                        })
                        addFull(horizontal().apply {
                            values.forEachIndexed { index, value ->
                                if (index > 0) addView(View(requireContext()).apply { setBackgroundColor(0xFFEEE6D9.toInt()) }, LinearLayout.LayoutParams(dp(1), dp(22)))
                                addView(text(value, 14f, 0xFF252019.toInt()).apply {
                                    gravity = Gravity.CENTER_VERTICAL
                                    minHeight = dp(50)
                                    setPadding(dp(16), dp(10), dp(16), dp(10))
                                    background = statefulRounded(0xFFFFFEFB.toInt(), 0xFFFBF3DF.toInt(), radius = 12)
                                    isClickable = true
                                    isFocusable = true
                                    contentDescription = "$value 模板"
                                    // The visible instrument label itself is sent as templateName,
                                    // so the label text and the template lookup must stay aligned.
                                    setOnClickListener { ScoreFlowActivity.start(requireContext(), ScorePage.TEMPLATE_SELECT, templateName = value) }
                                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            }
                        })
                    }
                }
                content.addFull(lists)
                content.addView(sectionHeader("创作辅助", topDp = 20, bottomDp = 10))
                val aids = card(0)
                // Each Triple is destructured into title, detail and destination page. The page
                // alone decides where the row navigates.
                listOf(Triple("图片 / PDF 参考制谱", "裁剪纠偏，对照原图手动制谱", ScorePage.RECOGNITION), Triple("哼唱转旋律", "识别音高与节奏，再编辑候选旋律", ScorePage.HUMMING)).forEachIndexed { index, (title, detail, page) ->
                    if (index > 0) aids.addView(View(requireContext()).apply { setBackgroundColor(0xFFEEE6D9.toInt()) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
                        marginStart = dp(16)
                        marginEnd = dp(16)
                    })
                    aids.addFull(horizontal().apply {
                        setPadding(dp(16), dp(14), dp(16), dp(14))
                        background = statefulRounded(0xFFFFFEFB.toInt(), 0xFFFBF3DF.toInt(), radius = 12)
                        minimumHeight = dp(72)
                        isClickable = true
                        isFocusable = true
                        // The screen reader announces the title and detail together, joined by a
                        // full-width comma.
                        contentDescription = "$title，$detail"
                        setOnClickListener { ScoreFlowActivity.start(requireContext(), page) }
                        addView(vertical(0, 0).apply {
                            addView(text(title, 14f, 0xFF1C1915.toInt(), true))
                            addView(text(detail, 12f, 0xFF786F63.toInt()).apply { setPadding(0, dp(6), 0, 0) })
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        addView(text("›", 22f, 0xFF786F63.toInt()).apply { setPadding(dp(12), 0, 0, 0) })
                    })
                }
                content.addFull(aids)
                // Zero height with weight 1 makes the scroll area fill all space below the header,
                // so only the content scrolls.
                root.addView(scroll(content), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                // The root is the value of both with and run, which makes it the view returned by
                // onCreateView.
                root
            }
        }
    }
}
