package com.lanrania.moduledev

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.lanrania.module_custom.ui.score.ScoreAiClient
import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreCanvasView
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreNote
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ChatCompletionsStandIn
import java.io.File
import javax.net.ssl.HttpsURLConnection

class ScoreLyricsTest : AppTest() {
    private val repository get() = ScoreRepository(context)

    /**
     * Saves a one-bar work whose notes take the given degrees and returns its id.
     */
    private fun work(vararg degrees: Int) = ScoreProject(title = "歌").apply {
        bars = mutableListOf(ScoreBar(degrees.map { ScoreNote(degree = it) }.toMutableList()))
        repository.save(this)
    }.id

    /** Opens page of work id with the Intent ScoreFlowActivity.start builds; returns its window. */
    private fun open(id: String, page: ScorePage = ScorePage.EDITOR): View {
        ScoreFlowActivity.start(context, page, id)
        // The activity is built from the intent start actually sent, taken from the context's
        // started activities.
        return Robolectric.buildActivity(ScoreFlowActivity::class.java, shadowOf(context).nextStartedActivity).setup().get().window.decorView.also { settle() }
    }

    /**
     * Picks the first EditText whose hint starts with the prefix, so the prefixes used must tell
     * the page's fields apart.
     */
    private fun input(root: View, hint: String, value: String) = views(root).filterIsInstance<EditText>().first { it.hint.startsWith(hint) }.setText(value)
    private fun box(root: View) = views(root).filterIsInstance<EditText>().first { it.hint.startsWith("每行一句") }.text.toString()
    /**
     * Verse 1 is the note's lyric; other verses come from verses, with a missing entry read as an
     * empty string.
     */
    private fun words(id: String, verse: Int) = repository.load(id).bars[0].notes.map { if (verse == 1) it.lyric else it.verses[verse].orEmpty() }
    private fun toast() = ShadowToast.getTextOfLatestToast().orEmpty()

    private fun tap(root: View, note: Int) {
        val canvas = views(root).filterIsInstance<ScoreCanvasView>().single()
        // Sends a down and an up at the same instant to the centre of the box noteBounds reports
        // for (0, note); the tests rely on this selecting that note.
        val box = canvas.noteBounds(0, note)!!
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { canvas.dispatchTouchEvent(MotionEvent.obtain(time, time, it, box.centerX(), box.centerY(), 0)) }
        settle()
    }

    @Test
    fun lyricsForTwoVersesLandOnTheirNotesAndSurviveAReload() {
        val id = work(1, 2, 0, 3)
        val root = open(id)
        click(root, "歌词")
        input(root, "每行一句", "春风吹")
        click(root, "应用")
        click(root, "第 2 段")
        input(root, "每行一句", "spring wind")
        click(root, "应用")
        // The degree 0 note gets no character: 春风吹 splits one character per pitched note, leaving
        // the third blank.
        assertEquals(listOf("春", "风", "", "吹"), words(id, 1))
        // Latin text splits on spaces; with two words for three pitched notes the last one stays
        // blank.
        assertEquals(listOf("spring", "wind", "", ""), words(id, 2))
        val again = open(id, ScorePage.LYRICS)
        // Reopening joins the verse's words with spaces.
        assertEquals("春 风 吹", box(again))
        click(again, "第 2 段")
        assertEquals("spring wind", box(again))
        tap(again, 1)
        // After breeze is set on note 1, the next set lands on note 3, skipping the degree 0 note,
        // which gives spring, breeze, blank, blows.
        listOf("breeze", "blows").forEach { input(again, "该音的字词", it); click(again, "设为该音的字词") }
        assertEquals(listOf("spring", "breeze", "", "blows"), words(id, 2))
    }

    @Test
    fun theLyricEditorsMergeOfTwoTokensIsApplied() {
        val id = work(1, 2, 3)
        val root = open(id, ScorePage.LYRICS)
        input(root, "每行一句", "一二三")
        click(root, "逐字编辑")
        val editor = ShadowDialog.getLatestDialog()
        fun list(dialog: android.app.Dialog) = views(dialog.window!!.decorView).filterIsInstance<ListView>().first()
        list(editor).performItemClick(null, 0, 0)
        // The first list item opens a second dialog, in which item 2 is chosen.
        list(ShadowDialog.getLatestDialog()).performItemClick(null, 2, 2)
        click(editor.window!!.decorView, "应用")
        // The merged token 一二 sits on note 0, note 1 is left empty, and a lyric link joins notes 0
        // and 1.
        assertEquals(listOf("一二", "", "三"), words(id, 1))
        val notes = repository.load(id).bars[0].notes
        assertTrue(repository.load(id).links.any { it.kind == "lyric" && it.start == notes[0].id && it.end == notes[1].id })
    }

    @Test
    fun aWordOfADeletedNoteIsRestoredOntoAnotherAndASelectedNoteGetsItsOwnWord() {
        val id = work(1, 2, 3)
        val root = open(id)
        click(root, "歌词")
        input(root, "每行一句", "一二")
        click(root, "应用")
        click(root, "返回")
        tap(root, 1)
        // Deleting note 1 removes the note carrying 二; that word is then restored onto what was
        // the third note, now at index 1.
        click(root, "删除音符")
        click(root, "歌词")
        tap(root, 1)
        click(root, "恢复到选中音符")
        assertEquals(listOf("一", "二"), words(id, 1))
        input(root, "该音的字词", "water")
        // The syllable hint splits water as wat · er.
        assertTrue(findText(root, "音节建议：wat · er") != null)
        click(root, "设为该音的字词")
        assertEquals(listOf("一", "water"), words(id, 1))
        input(root, "每行一句", "")
        click(root, "应用")
        // Clearing the box and applying empties the verse both on this page and after reopening.
        assertEquals("" to "", box(root) to box(open(id, ScorePage.LYRICS)))
    }

    @Test
    fun aiSettingsWithAnHttpAddressShowTheRefusal() {
        val root = open(work(1), ScorePage.LYRICS)
        click(root, "AI 写词")
        input(root, "接口地址", "http://localhost/v1/chat/completions")
        input(root, "模型名", "m")
        input(root, "API Key", "k")
        click(root, "保存设置")
        assertTrue(toast(), toast().contains("接口必须是 HTTPS 完整 chat/completions 地址"))
        // The client stays not ready after the refusal.
        assertFalse(ScoreAiClient(context).ready())
    }

    @Test
    fun withTheStandInAiLyricsComeBackAndAreAppliedToAVerse() {
        val standIn = ChatCompletionsStandIn("test-key", File("target/standin"))
        HttpsURLConnection.setDefaultSSLSocketFactory(standIn.sslContext.socketFactory)
        try {
            val id = work(1, 2, 3, 4)
            val root = open(id, ScorePage.LYRICS)
            // Verse 2 is chosen before generating, so the lyrics go to verse 2 and verse 1 stays
            // empty.
            click(root, "第 2 段")
            click(root, "AI 写词")
            input(root, "接口地址", standIn.endpoint)
            input(root, "模型名", "any")
            input(root, "API Key", "test-key")
            click(root, "保存设置")
            assertTrue(findText(root, "已配置：any") != null)
            input(root, "主题", "海边 夏天")
            click(root, "生成")
            // Waits up to 100 settles for the reply to show.
            repeat(100) { if (findText(root, "使用这段歌词") == null) settle(2) }
            assertTrue(findText(root, "海边在风里轻轻唱") != null)
            click(root, "使用这段歌词")
            assertTrue(box(root).startsWith("海边在风里轻轻唱\n夏天落进我心上"))
            click(root, "应用")
            // The first generated line lands one character per note: 海, 边, 在, 风.
            assertEquals(listOf("海", "边", "在", "风"), words(id, 2))
            assertEquals(listOf("", "", "", ""), words(id, 1))
        } finally {
            standIn.stop()
        }
    }
}
