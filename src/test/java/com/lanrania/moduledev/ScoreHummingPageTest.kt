/*
 * Tests the humming page, which turns a recorded or picked single-voice tune into notes.
 * Robolectric's AudioRecord, MediaExtractor and MediaCodec shadows are fed generated sine samples,
 * and the page analyses them. The result is checked as saved MIDI pitches, a kept WAV recording or
 * a refusal message. Recording needs RECORD_AUDIO, which open grants unless told not to.
 */
package com.lanrania.moduledev

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.net.Uri
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

class ScoreHummingPageTest : AppTest() {
    /** A3, E4, A4 for 0.6 s each at 8 kHz. */
    private val tones = ShortArray(14_400) { (sin(2 * PI * listOf(220.0, 330.0, 440.0)[it / 4_800] * it / 8_000) * 12_000).toInt().toShort() }

    private fun open(grant: Boolean = true): ScoreFlowActivity {
        if (grant) shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val intent = Intent(context, ScoreFlowActivity::class.java).putExtra("page", ScorePage.HUMMING.name)
        return Robolectric.buildActivity(ScoreFlowActivity::class.java, intent).setup().get()
    }

    private fun waitFor(activity: Activity, text: String) {
        // Polls up to 100 settles; if the text never shows, the assertion message lists every text
        // on screen.
        repeat(100) { if (findText(activity.window.decorView, text) == null) settle(1) }
        assertNotNull(texts(activity.window.decorView).toString(), findText(activity.window.decorView, text))
    }

    /** The microphone gives samples, then silence, 800 samples each 5 ms; 停止 is pressed after. */
    private fun record(samples: ShortArray): ScoreFlowActivity {
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read fills the whole request and returns its size after 5 ms; once at passes
            // the end of samples, getOrElse supplies zeros.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                for (i in 0 until size) data[offset + i] = samples.getOrElse(at++) { 0 }
                return size
            }
        })
        val activity = open()
        click(activity.window.decorView, "开始录音")
        waitFor(activity, "录音中")
        click(activity.window.decorView, "停止")
        return activity
    }

    /**
     * Loads the saved work, drops degree 0 notes, converts to MIDI in C and collapses repeats, so
     * 57, 57, 64, 69, 69 becomes 57, 64, 69 however many notes each tone was split into.
     */
    private fun midis(activity: ScoreFlowActivity) = ScoreRepository(context).load(activity.projectId!!).bars
        .flatMap { it.notes }.filter { it.degree != 0 }.map { it.midi("C") }
        .fold(listOf<Int>()) { run, midi -> if (run.lastOrNull() == midi) run else run + midi }

    @Test
    fun recordedTonesBecomeARisingMelodyThatOpensInTheEditor() {
        val activity = record(tones)
        waitFor(activity, "使用")
        click(activity.window.decorView, "使用")
        assertEquals(ScorePage.EDITOR, activity.page)
        // 57, 64 and 69 are A3, E4 and A4, the three generated tones in order.
        assertEquals(listOf(57, 64, 69), midis(activity))
        val wav = context.filesDir.resolve("score_recordings").listFiles()!!.single()
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
    }

    @Test
    fun silenceIsRefused() {
        // An empty array makes the source deliver only zeros.
        waitFor(record(ShortArray(0)), "未检测到稳定单音旋律")
    }

    @Test
    fun deniedMicrophoneIsShown() {
        val activity = open(grant = false)
        click(activity.window.decorView, "开始录音")
        val request = shadowOf(activity).lastRequestedPermission
        // Delivers a denial for the request the page made, as the system dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor(activity, "需要麦克风权限才能录音")
    }

    @Test
    fun pickedWavFileIsAnalyzed() {
        // Packs the tones as little-endian 16-bit PCM.
        val pcm = ByteBuffer.allocate(tones.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(tones) }.array()
        val picked = File(context.filesDir, "tune.wav").apply { writeBytes(pcm) }
        // The platform's WAV parser and decoder: Robolectric's stand-ins, fed the file's samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(context.cacheDir, "tune.wav").absolutePath), MediaFormat.createAudioFormat("audio/raw", 8_000, 1), pcm)
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8_192, 8_192) { input, output -> output.put(input) })
        val activity = open()
        click(activity.window.decorView, "选择音频文件")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor(activity, "tune · 有声帧")
    }
}
