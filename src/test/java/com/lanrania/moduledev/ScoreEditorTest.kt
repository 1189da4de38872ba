/*
 * Runs the score editor screen end to end. Each test saves a project through ScoreRepository,
 * opens ScoreFlowActivity on it, and then taps notes on the ScoreCanvasView or clicks labelled
 * buttons. It then reads the project back from storage to see what was written. The tests expect
 * the editor to save after every edit and to keep undo and redo. It must refuse invalid edits with
 * the model's message and write a checkpoint only when left through its library button. It must
 * also reload a project changed elsewhere, open on storage it cannot write to, and show its own
 * limits on song info.
 */
package com.lanrania.moduledev

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreCanvasView
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreNote
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import com.lanrania.module_host.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

class ScoreEditorTest : AppTest() {
    /**
     * A new repository is built on each access, so every check reads what was persisted through a
     * fresh instance.
     */
    private val repository get() = ScoreRepository(context)

    /**
     * Builds one bar per list, with every note at the given degree and octave, saves it and
     * returns the id. For example, work(listOf(1, 2, 3)) is one bar of degrees 1, 2 and 3.
     */
    private fun work(vararg bars: List<Int>, octave: Int = 0) = ScoreProject(title = "小星星").apply {
        this.bars = bars.map { ScoreBar(it.map { d -> ScoreNote(degree = d, octave = octave) }.toMutableList()) }.toMutableList()
        repository.save(this)
    }.id

    /** Opens the editor with the Intent ScoreFlowActivity.start builds. */
    private fun open(id: String): ActivityController<ScoreFlowActivity> {
        // start() launches through the context, so the Intent it built is taken back from the
        // shadow's queue of started activities. The activity is then built from that Intent with
        // its extras.
        ScoreFlowActivity.start(context, ScorePage.EDITOR, id)
        return Robolectric.buildActivity(ScoreFlowActivity::class.java, shadowOf(context).nextStartedActivity).setup().also { settle() }
    }

    private val ActivityController<*>.root: View get() = get().window.decorView

    /**
     * Finds the only canvas and asks it for the note's bounds; the !! fails the test if that note
     * has no bounds. It then sends a down and an up at the box centre with one timestamp, which
     * makes a tap.
     */
    private fun tap(root: View, bar: Int, note: Int) {
        val canvas = views(root).filterIsInstance<ScoreCanvasView>().single()
        val box = canvas.noteBounds(bar, note)!!
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, it, box.centerX(), box.centerY(), 0))
        }
        settle()
    }

    /**
     * Degrees per bar as stored, for example [[1, 2, 3]].
     */
    private fun degrees(id: String) = repository.load(id).bars.map { bar -> bar.notes.map { it.degree } }
    private fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()

    @Test
    fun writesChangesDeletesAndUndoesNotesSavingEachStep() {
        val id = work(listOf(1, 2, 3))
        val root = open(id).root
        // Selects the third note of bar one. The stored result after the next two clicks shows 5
        // appended to bar one and 0 starting a second bar.
        tap(root, 0, 2)
        assertNotNull(findText(root, "选中：主旋律 · 第 1 小节第 3 个音"))
        click(root, "5")
        click(root, "0")
        assertEquals(listOf(listOf(1, 2, 3, 5), listOf(0)), degrees(id))
        // 八分 acts on the note last written, the 0, which is then stored at 240 ticks.
        click(root, "八分")
        assertEquals(240, repository.load(id).bars[1].notes[0].ticks)
        tap(root, 0, 0)
        // 改写 switches to overwriting, so 4 replaces the selected first note instead of being
        // added.
        click(root, "改写")
        click(root, "4")
        assertEquals(listOf(listOf(4, 2, 3, 5), listOf(0)), degrees(id))
        click(root, "删除音符")
        assertEquals(listOf(listOf(2, 3, 5), listOf(0)), degrees(id))
        // Deleting the bar drops all of bar one. Undo brings it back and redo removes it again,
        // and each step is checked in storage.
        click(root, "删除小节")
        assertEquals(listOf(listOf(0)), degrees(id))
        click(root, "撤销")
        assertEquals(listOf(listOf(2, 3, 5), listOf(0)), degrees(id))
        click(root, "重做")
        assertEquals(listOf(listOf(0)), degrees(id))
    }

    @Test
    fun aRefusedEditShowsTheModelsMessageAndChangesNothing() {
        // Degree 7 at octave 4 is built so that raising it a semitone leaves the supported range.
        // The refusal must leave the octave at 4 and give undo nothing to undo.
        val id = work(listOf(7), octave = 4)
        val root = open(id).root
        tap(root, 0, 0)
        click(root, "升半音")
        assertTrue(toast(), toast().contains("移调后的音高超出支持范围"))
        assertEquals(4, repository.load(id).bars[0].notes[0].octave)
        assertFalse(findText(root, "撤销")!!.isEnabled)
    }

    @Test
    fun editsSurviveTheActivityEndingWithoutACheckpointAndLeavingWritesOne() {
        val id = work(listOf(1))
        val first = open(id)
        click(first.root, "2")
        // Ending the activity this way must not checkpoint: the checkpoint still holds only degree
        // 1. Yet reopening shows 1, 2, so the edit itself was saved apart from the checkpoint.
        first.pause().stop().destroy()
        assertEquals(listOf(1), repository.checkpoint(id).bars[0].notes.map { it.degree })
        val again = open(id)
        assertEquals(listOf(1, 2), again.get().sessions.getValue(id).project.bars[0].notes.map { it.degree })
        // Leaving through 作品库 is what writes the checkpoint, once the activity is destroyed and
        // its background work has settled.
        click(again.root, "作品库")
        again.pause().stop().destroy()
        settle()
        assertEquals(listOf(1, 2), repository.checkpoint(id).bars[0].notes.map { it.degree })
    }

    @Test
    fun aWorkChangedElsewhereIsLoadedAgainWhenTheEditorReturns() {
        val id = work(listOf(1))
        val editor = open(id)
        click(editor.root, "2")
        editor.pause().stop()
        // Renames the work while the editor is stopped. On return, the editor must reload it and
        // say so. The next edit then keeps both the new title and the earlier degree 2.
        repository.save(repository.load(id).apply { title = "别处改名" })
        editor.restart().resume()
        settle()
        assertTrue(toast(), toast().contains("作品已在其他页面修改"))
        click(editor.root, "3")
        assertEquals("别处改名", repository.load(id).title)
        assertEquals(listOf(listOf(1, 2, 3)), degrees(id))
    }

    @Test
    fun onReadOnlyStorageTheEditorOpensButSaysChangesAreNotSaved() {
        val id = work(listOf(1))
        // Reports 10 free blocks of 100. Under that, the editor must still open, label itself
        // read-only, and fail the next save.
        ShadowStatFs.registerStats(context.filesDir, 100, 10, 10)
        val root = open(id).root
        assertNotNull(findText(root, "存储空间不足 · 只读保护"))
        click(root, "2")
        assertTrue(toast(), toast().startsWith("保存失败：设备存储空间不足"))
        assertEquals(listOf(listOf(1)), degrees(id))
    }

    @Test
    fun songInfoRefusesOutOfRangeValuesAndItsChangeShowsInTheLibrary() {
        val id = work(listOf(1, 2, 3, 4))
        // Opens the work from the library list, then builds the editor from the Intent the library
        // started.
        val library = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        click(library.root, "小星星")
        val editor = Robolectric.buildActivity(ScoreFlowActivity::class.java, shadowOf(library.get()).nextStartedActivity).setup()
        settle()
        click(editor.root, "歌曲信息")
        fun input(hint: String, value: String) = views(editor.root).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
        // 500 bpm is refused with the range message. With 96, the 81-character title is refused
        // next, and the stored bpm is still the original 80.
        input("速度（每分钟拍数）", "500")
        click(editor.root, "保存")
        assertTrue(toast(), toast().contains("曲谱参数超出范围"))
        input("速度（每分钟拍数）", "96")
        input("标题", "长".repeat(81))
        click(editor.root, "保存")
        assertTrue(toast(), toast().contains("曲谱署名或标题超出范围"))
        assertEquals(80, repository.load(id).bpm)
        input("标题", "新的歌")
        // With 3 beats per bar, the four notes are stored re-barred as [[1, 2, 3], [4, 0]].
        input("每小节拍数", "3")
        click(editor.root, "保存")
        val saved = repository.load(id)
        assertEquals(listOf("新的歌", "96", "3"), listOf(saved.title, "${saved.bpm}", "${saved.beats}"))
        assertEquals(listOf(listOf(1, 2, 3), listOf(4, 0)), degrees(id))
        editor.pause().stop().destroy()
        // Pausing and resuming the library must make it show the new title.
        library.pause().resume()
        settle()
        assertNotNull(findText(library.root, "新的歌"))
    }

}
