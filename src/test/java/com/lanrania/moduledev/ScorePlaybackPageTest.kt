/*
 * Tests the playback page. A fixed two-part work at 120 bpm is saved and opened, and audio is
 * rendered to a WAV in cache/score_playback. That WAV's header and samples are compared against
 * ScoreTimeline and under mute, solo and count-in settings. Another test writes bytes into the
 * AudioTrack the page created, as a device would consume them. It then checks the position bar and
 * the note highlight on ScoreCanvasView through play, pause, seek, focus loss and looping.
 */
package com.lanrania.moduledev

import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreCanvasView
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreNote
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScorePart
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import com.lanrania.module_custom.ui.score.ScoreTimeline
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

class ScorePlaybackPageTest : AppTest() {
    /** 4/4 at 120: a melody of quarter notes over two whole notes in a second part, 4 s. */
    private val work = ScoreProject(bpm = 120, bars = mutableListOf(bar(480, 1, 2, 3, 4), bar(480, 5, 6, 7, 1)),
        otherParts = mutableListOf(ScorePart("伴奏", bars = mutableListOf(bar(1920, 1), bar(1920, 5)))))

    private fun bar(ticks: Int, vararg degrees: Int) = ScoreBar(degrees.map { ScoreNote(it, ticks = ticks) }.toMutableList())

    /**
     * Collects every view of the given type depth first, the root included.
     */
    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(view) }?.cast(view)) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it), type) } } ?: emptyList())

    /**
     * Polls up to 200 settles and reports every on-screen text if the text never shows.
     */
    private fun waitFor(root: View, text: String) {
        repeat(200) { if (findText(root, text) == null) settle(1) }
        assertNotNull(texts(root).toString(), findText(root, text))
    }

    private lateinit var activity: ScoreFlowActivity

    private fun open(): View {
        ScoreRepository(context).save(work)
        val intent = Intent(context, ScoreFlowActivity::class.java).putExtra("page", ScorePage.PLAYBACK.name).putExtra("projectId", work.id)
        activity = Robolectric.buildActivity(ScoreFlowActivity::class.java, intent).setup().get()
        // Waits for the page to show 设置好 before any tap.
        return activity.window.decorView.also { waitFor(it, "设置好") }
    }

    private fun render(root: View): ByteArray {
        click(root, "生成音频")
        waitFor(root, "已生成")
        // Expects exactly one file in cache/score_playback, so each render must replace the
        // previous output.
        return context.cacheDir.resolve("score_playback").listFiles()!!.single().readBytes()
    }

    /**
     * The SeekBar is taken as the second child of the label's parent, so the label and bar must
     * share a row in that order.
     */
    private fun slide(root: View, label: String, progress: Int) {
        ((findText(root, label)!!.parent as ViewGroup).getChildAt(1) as SeekBar).progress = progress
    }

    @Test
    fun twoPartWorkRendersToAWavMatchingItsTimelineAtEachSpeed() {
        val root = open()
        for (speed in listOf(100, 50)) {
            // The speed bar is offset by 25: progress 75 means 100 and progress 25 means 50.
            slide(root, "速度", speed - 25)
            val wav = render(root)
            // Frames are the timeline's duration at the chosen speed times 22050 per second, at 2
            // bytes each.
            val frames = (ScoreTimeline.build(work, speed).duration * 22050).roundToInt()
            val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(wav, 0, 4))
            // The RIFF size is 36 plus the data, the rate is 22050, the data is frames × 2, and
            // the file adds a 44-byte header; a 4 s timeline gives 88200 frames and 176444 bytes.
            assertEquals(listOf(36 + frames * 2, 22050, frames * 2, 44 + frames * 2), listOf(header.getInt(4), header.getInt(24), header.getInt(40), wav.size))
        }
    }

    @Test
    fun mutingAPartChangesTheSamplesAndSoloingTheOtherMatchesIt() {
        val root = open()
        val plain = render(root)
        // Taps the first 静音 control, muting the first part.
        click(root, "静音")
        val muted = render(root)
        assertFalse(plain.contentEquals(muted))
        click(root, "静音")
        // After unmuting, soloing the second part via its 独奏 box must sound the same as muting the
        // first.
        all(root, CheckBox::class.java).filter { it.text == "独奏" }[1].performClick()
        assertArrayEquals(muted, render(root))
    }

    @Test
    fun countInShiftsTheFirstNote() {
        val root = open()
        val plain = render(root)
        slide(root, "预备拍", 2)
        val counted = render(root)
        // Two beats at 120 are 1 s (44100 bytes): clicks at 0 and 0.5 s, silence between, then the music.
        assertArrayEquals(plain.copyOfRange(44, plain.size), counted.copyOfRange(44 + 44100, counted.size))
        // After the first 480 bytes of click, the rest of the first half second is silent.
        assertTrue(counted.copyOfRange(44 + 480, 44 + 22050).all { it == 0.toByte() })
        assertTrue(counted.copyOfRange(44, 44 + 480).any { it != 0.toByte() })
    }

    @Test
    fun playPauseAndSeekMoveThePositionAndTheHighlightFollows() {
        var track: AudioTrack? = null
        // Keeps the AudioTrack the page writes to, so the test can feed it as the device would.
        ShadowAudioTrack.addAudioDataListener { written, _, _ -> track = written }
        val root = open()
        render(root)
        val position = all(root, SeekBar::class.java).first()
        val canvas = all(root, ScoreCanvasView::class.java).single()
        // The device plays ms of the track; the page's ticker then reads it.
        fun play(ms: Int) {
            // 22050 two-byte frames per second is 44.1 bytes per ms, so 1200 ms is 52920 bytes;
            // idling 100 ms lets the page's ticker read the new position.
            track!!.write(ByteArray(ms * 441 / 10), 0, ms * 441 / 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fun at(ms: Int, bar: Int, note: Int) {
            assertEquals(ms, position.progress)
            assertTrue(work.bars[bar].notes[note].id in canvas.selectedIds)
        }
        click(root, "开始播放")
        play(1200)
        // At 120 bpm a quarter is 500 ms, so 1200 ms falls in the third note of bar 0.
        at(1200, 0, 2)
        click(root, "暂停")
        play(1000)
        // While paused, writes to the track do not move the position.
        at(1200, 0, 2)
        shadowOf(position).onSeekBarChangeListener.onProgressChanged(position, 2600, true)
        // 2600 ms is 600 ms into bar 1, which is its second quarter.
        at(2600, 1, 1)
        click(root, "开始播放")
        play(1000)
        // Playing on for 1000 ms from 2600 reaches 3600, the fourth note of bar 1.
        at(3600, 1, 3)
        // A focus loss pauses too.
        shadowOf(activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        settle()
        play(200)
        at(3600, 1, 3)
        // The button reads 开始播放 again after the focus loss.
        assertNotNull(findText(root, "开始播放"))
        // Looping on from 3.6 s: the device plays to the end, then replays the track from frame 0.
        click(root, "循环")
        click(root, "开始播放")
        play(400)
        track!!.flush()
        play(600)
        at(600, 0, 1)
    }

    @Test
    fun aRangeEndingBeforeItsStartIsRefused() {
        val root = open()
        click(root, "选段")
        // The first two EditTexts take the start and end bars, set to 2 and 1.
        all(root, EditText::class.java).zip(listOf("2", "1")).forEach { (field, bar) -> field.setText(bar) }
        click(root, "生成音频")
        // An end bar before the start bar is refused with this message.
        waitFor(root, "请选择播放终点")
    }
}
