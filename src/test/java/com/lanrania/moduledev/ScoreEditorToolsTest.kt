/*
 * Checks the editor's tools one by one: tuplets, ties and a refused tie, endings, chord symbols,
 * grace notes, trills, quantizing, copy and paste, the bar check, parts, and templates. It also
 * checks two edge cases of the rhythm model and the dialog action row. Each editor test saves a
 * one-bar project of (degree, ticks) notes and opens it with openEditor. It then selects notes,
 * clicks a tool, and answers the tool's dialog with choose or answer. Finally it reloads the
 * project to read the stored result. Going by these tests, 480 ticks is a quarter beat, 240 an
 * eighth and 1920 a full 4/4 bar.
 */
package com.lanrania.moduledev

import android.view.View.MeasureSpec
import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreDialogActions
import com.lanrania.module_custom.ui.score.ScoreNote
import com.lanrania.module_custom.ui.score.ScorePart
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import com.lanrania.module_custom.ui.score.ScoreRhythm
import com.lanrania.module_custom.ui.score.ScoreRhythmSpec
import com.lanrania.module_custom.ui.score.ScoreTemplateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ScoreEditorToolsTest : AppTest() {
    private val repository get() = ScoreRepository(context)

    /**
     * setup runs before the save, so a test can add parts or other settings to the stored project.
     */
    private fun work(vararg notes: Pair<Int, Int>, setup: ScoreProject.() -> Unit = {}) = ScoreProject(title = "练习曲").apply {
        bars = mutableListOf(ScoreBar(notes.map { (degree, ticks) -> ScoreNote(degree = degree, ticks = ticks) }.toMutableList()))
        setup()
        repository.save(this)
    }.id

    private fun notes(id: String) = repository.load(id).bars.flatMap { it.notes }
    private fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()

    @Test
    fun aTripletOverThreeEighths() {
        // Three eighths, 720 ticks in all, become a triplet of 160 each, since 3 × 160 = 720. The
        // notes are indexed 0 to 2 in one shared group.
        val id = work(1 to 240, 2 to 240, 3 to 240)
        val root = openEditor(id)
        selectNotes(root, 0, 0, 2)
        click(root, "连音")
        choose("三连音")
        val saved = notes(id)
        assertEquals(listOf(160, 160, 160), saved.map { it.ticks })
        assertEquals(listOf(0, 1, 2), saved.map { it.tuplet!!.index })
        assertEquals(1, saved.map { it.tuplet!!.group }.distinct().size)
    }

    @Test
    fun aTieThenItsRemoval() {
        val id = work(5 to 480, 5 to 480)
        val root = openEditor(id)
        selectNotes(root, 0, 0, 1)
        click(root, "连线")
        choose("延音线")
        val (first, second) = notes(id)
        // A tie is stored as one link from the first note's id to the second's, of kind tie.
        assertEquals(listOf(Triple(first.id, second.id, "tie")), repository.load(id).links.map { Triple(it.start, it.end, it.kind) })
        click(root, "连线")
        choose("删除所选音符的连线")
        assertTrue(repository.load(id).links.isEmpty())
    }

    @Test
    fun aTieBetweenDifferentPitchesIsRefusedWithItsMessage() {
        val id = work(1 to 480, 2 to 480)
        val root = openEditor(id)
        selectNotes(root, 0, 0, 1)
        click(root, "连线")
        choose("延音线")
        // The refusal must store no link and leave undo disabled.
        assertEquals("延音线未完成：延音线必须连接相邻且音高相同的两个音符", toast())
        assertTrue(repository.load(id).links.isEmpty())
        assertFalse(findText(root, "撤销")!!.isEnabled)
    }

    @Test
    fun anEndingThroughTheSpanEditor() {
        val id = work(1 to 1920)
        val root = openEditor(id)
        click(root, "连线")
        choose("调整连线、房子括号与声部组")
        choose("房子括号起止小节")
        choose("设置 / 修改起止小节和遍次")
        // Fills the span form with start bar 1, end bar 1 and passes 1,2, and confirms with 保存.
        // Bar one then records endingPasses [1, 2].
        answer("保存", "1", "1", "1,2")
        assertEquals(listOf(1, 2), repository.load(id).bars[0].endingPasses)
    }

    @Test
    fun aChordSymbol() {
        val id = work(5 to 480)
        val root = openEditor(id)
        selectNotes(root, 0, 0)
        click(root, "和弦")
        answer("确定", "G7")
        val saved = notes(id).single()
        // The text G7 is kept as typed and also parsed into a chord symbol of kind dominant.
        assertEquals("G7" to "dominant", saved.chord to saved.chordSymbol!!.kind)
    }

    @Test
    fun aGraceNote() {
        val id = work(5 to 480)
        val root = openEditor(id)
        selectNotes(root, 0, 0)
        click(root, "倚音")
        // Each space-separated token becomes one grace note, and the apostrophe raises 7 one
        // octave, giving (6, 0) and (7, 1).
        answer("确定", "6 7'")
        assertEquals(listOf(6 to 0, 7 to 1), notes(id).single().graces.map { it.degree to it.octave })
    }

    @Test
    fun aTrill() {
        val id = work(3 to 960)
        val root = openEditor(id)
        selectNotes(root, 0, 0)
        click(root, "装饰音")
        choose("颤音 · 半音")
        // The semitone trill is stored as ornament 1 with ornamentInterval 1.
        assertEquals(1 to 1, notes(id).single().let { it.ornament to it.ornamentInterval })
    }

    @Test
    fun quantizeToEighths() {
        // 250 and 230 each snap to 240, and 1440 is already six eighths, so it stays as it is.
        val id = work(1 to 250, 2 to 230, 3 to 1440)
        click(openEditor(id), "量化")
        choose("对齐到八分（240）")
        assertEquals(listOf(240, 240, 1440), notes(id).map { it.ticks })
    }

    @Test
    fun copyThenPasteTwiceGivesFreshIds() {
        val id = work(1 to 480, 2 to 480)
        val root = openEditor(id)
        selectNotes(root, 0, 0, 1)
        click(root, "复制")
        click(root, "粘贴")
        click(root, "粘贴")
        val saved = repository.load(id)
        assertEquals(listOf(listOf(1, 2, 1, 2), listOf(1, 2)), saved.bars.map { bar -> bar.notes.map { it.degree } })
        // Two pastes add four notes. The stored bars show the first pair in bar one after the
        // selection and the second pair in a new bar, and all six ids are distinct.
        assertEquals(6, saved.bars.flatMap { it.notes }.map { it.id }.distinct().size)
    }

    @Test
    fun theCheckFindsAnUnderfullBarAndFillsIt() {
        val id = work(1 to 480)
        click(openEditor(id), "检查")
        // 480 of 1920 ticks is 1.0 of 4.0 quarter beats. Filling must add rests of degree 0 until
        // the bar sums to 1920.
        assertTrue(texts(dialog()).contains("第 1 小节欠拍：1.0 / 4.0 四分拍"))
        click(dialog(), "补齐欠拍小节")
        val saved = notes(id)
        assertEquals(1920 to listOf(0), saved.sumOf { it.ticks } to saved.drop(1).map { it.degree }.distinct())
        assertEquals("已用休止符补齐 1 个小节", toast())
    }

    @Test
    fun choosingAnotherPartMakesItTheMainPart() {
        val id = work(1 to 1920) { otherParts = mutableListOf(ScorePart(name = "贝司", bars = mutableListOf(ScoreBar()))) }
        val root = openEditor(id)
        click(root, "声部")
        // The part list marks the current part with ✓ and offers the other one. Choosing it moves
        // 贝司 to the front of parts().
        assertTrue(texts(dialog()).containsAll(listOf("主旋律  ✓", "编辑 贝司", "3 个选项 · 点选后应用")))
        choose("编辑 贝司")
        assertEquals(listOf("贝司", "主旋律"), repository.load(id).parts().map { it.name })
    }

    @Test
    fun saveAsTemplate() {
        val root = openEditor(work(1 to 1920))
        click(root, "存为模板")
        answer("确定", "我的模板")
        assertEquals(listOf("我的模板"), ScoreTemplateStore(context).listCustom().map { it.name })
    }

    @Test
    fun aScaleThatAPlainNoteCannotTakeLeavesTheRhythmNotesAsTheyWere() {
        // scale must throw because the plain 90-tick note cannot take this scale. The rhythm note
        // before it must keep base and ticks at 240, so nothing is half-applied.
        val rhythm = ScoreNote(ticks = 240, rhythm = ScoreRhythmSpec(base = 240))
        assertThrows(IllegalArgumentException::class.java) { ScoreRhythm.scale(listOf(rhythm, ScoreNote(ticks = 90)), 1, 4) }
        assertEquals(240 to 240, rhythm.rhythm!!.base to rhythm.ticks)
    }

    @Test
    fun anEmptySingleRowOfDialogActionsMeasuresToNoHeight() {
        // Measuring at exactly 320 px wide with unbounded height must give 0 when there are no
        // actions in a single row.
        val actions = ScoreDialogActions(context, emptyList(), null).apply { singleRow = true }
        actions.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertEquals(0, actions.measuredHeight)
    }
}
