/*
 * Drives the score export flow end to end under Robolectric. A test saves a two-part work and
 * opens ScoreFlowActivity on its export page. It taps a format and 开始导出, then plays the system's
 * part by running the scheduled job in ScoreExportJobService. Results are read back through
 * ScoreExportJobs by the task id the activity holds, and checked as decoded notes, file headers,
 * zip entries, failure messages, cancel and retry states, and share and save intents. runJob
 * expects exactly one pending job and cancels it once finished, so exports in a test must run one
 * after another.
 */
package com.lanrania.moduledev

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreExportJobService
import com.lanrania.module_custom.ui.score.ScoreExportJobs
import com.lanrania.module_custom.ui.score.ScoreExportTask
import com.lanrania.module_custom.ui.score.ScoreFiles
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreNote
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScorePart
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScoreExportTest : AppTest() {
    /** A saved two-part work with lyrics in the upper part. */
    private fun work(bars: Int = 2) = ScoreProject(title = "两声部").apply {
        this.bars = MutableList(bars) { ScoreBar(notes = mutableListOf(ScoreNote(1, lyric = "一"), ScoreNote(3, lyric = "二"), ScoreNote(5, ticks = 960, lyric = "三"))) }
        otherParts = mutableListOf(ScorePart("低声部", bars = MutableList(bars) { ScoreBar(notes = mutableListOf(ScoreNote(5, octave = -1, ticks = 1920))) }))
        ScoreRepository(context).save(this)
    }

    private fun open(id: String?, page: ScorePage = ScorePage.EXPORT) = Robolectric.buildActivity(ScoreFlowActivity::class.java,
        Intent(context, ScoreFlowActivity::class.java).putExtra("page", page.name).putExtra("projectId", id)).setup().get().also { settle() }

    private val ScoreFlowActivity.root get() = window.decorView

    /**
     * Polls the condition up to 300 times, settling 2 between checks, and throws "timed out" if it
     * never holds.
     */
    private fun until(condition: () -> Boolean) {
        repeat(300) { if (condition()) return; settle(2) }
        error("timed out")
    }

    /** What the system does with the pending export job: runs it in ScoreExportJobService, drops it once finished. */
    private fun runJob(during: () -> Unit = {}) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        until { scheduler.allPendingJobs.isNotEmpty() }
        val job = scheduler.allPendingJobs.single()
        val service = Robolectric.buildService(ScoreExportJobService::class.java).create().get()
        // JobParameters is built through its 13-argument constructor found by reflection, given
        // the pending job's id and extras; the remaining arguments are null, zero or false.
        service.onStartJob(JobParameters::class.java.declaredConstructors.first { it.parameterCount == 13 }
            .newInstance(null, null, job.id, job.extras, Bundle(), null, 0, false, false, false, null, null, null) as JobParameters)
        // Runs while the job is still in progress, so a test can act on the page mid-export.
        during()
        until { shadowOf(service).isJobFinished }
        // Cancelling drops the finished job from the pending list, so the next runJob's single()
        // sees only the job scheduled after it.
        scheduler.cancel(job.id)
        settle()
    }

    /**
     * Taps the format, any extra option labels, then 开始导出 on a newly saved work, runs the job and
     * returns the activity with its stored task.
     */
    private fun export(format: String, vararg taps: String): Pair<ScoreFlowActivity, ScoreExportTask> {
        val activity = open(work().id)
        (listOf(format) + taps + "开始导出").forEach { click(activity.root, it) }
        runJob()
        return activity to ScoreExportJobs.load(context, activity.exportTaskId!!)
    }

    /**
     * An absent score_exports directory gives an empty list rather than null.
     */
    private fun exports() = File(context.filesDir, "score_exports").list().orEmpty().toList()

    @Test
    fun musicXmlMidiAndProjectJsonComeBackThroughDecodeWithTheSameNotes() {
        // Flattens each part to degree/octave/ticks/lyric strings, so a round trip must keep the
        // pitch, length and lyric of every note in every part.
        val notes = { p: ScoreProject -> p.parts().map { part -> part.bars.flatMap { it.notes }.map { "${it.degree}/${it.octave}/${it.ticks}/${it.lyric}" } } }
        for (format in listOf("MusicXML", "MIDI", "工程 JSON")) {
            val (activity, task) = export(format)
            val decoded = ScoreFiles.decode(File(task.result).readBytes(), File(task.result).name).parts.map { it.second }
            assertEquals(format, notes(work()), decoded.flatMap(notes))
            assertNotNull(findText(activity.root, "导出完成 · $format"))
        }
        // 工程 JSON was exported last, so reading first() as that file relies on summaries listing
        // the newest task first.
        assertEquals("两声部", ScoreFiles.decode(File(ScoreExportJobs.summaries(context).first().result).readBytes(), "w.json").parts.single().second.title)
        val recent = texts(open(null, ScorePage.EXPORT_RESULT).root)
        // The result page opened with no project id must list all three finished tasks.
        assertEquals(3, listOf("MusicXML · 已完成", "MIDI · 已完成", "工程 JSON · 已完成").count { it in recent })
    }

    @Test
    fun wavHeaderImagePagesAndPdfUnderRobolectric() {
        val wav = File(export("WAV").second.result).readBytes()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Checks the standard WAV layout: RIFF at 0, WAVEfmt  at 8 and data at 36.
        assertEquals("RIFF WAVEfmt  data", String(wav, 0, 4) + " " + String(wav, 8, 8) + " " + String(wav, 36, 4))
        // The RIFF size is the file size minus 8, format 1 is PCM, the rate is 22050, and the data
        // chunk is everything after the 44-byte header.
        assertEquals(listOf(wav.size - 8, 1, 22050, wav.size - 44), listOf(header.getInt(4), header.getShort(20).toInt(), header.getInt(24), header.getInt(40)))
        // 总谱合排 off: each part is its own scene, so the long image is a zip of one PNG per part.
        val (activity, image) = export("长图", "总谱合排")
        assertEquals(2, image.pages)
        assertEquals(listOf("score_part_1.png", "score_part_2.png"), ZipFile(image.result).use { zip -> zip.entries().toList().map { it.name } })
        // Exactly one label ends with 共 2 页, matching the two part images.
        assertEquals(1, texts(activity.root).count { it.endsWith("共 2 页") })
        // Robolectric has no PDF backend: its PdfDocument never opens, so startPage throws
        // "document is closed!". The job takes the failure path: the task fails with that error,
        // the partial file is deleted and the page offers 重试.
        val before = exports()
        val (pdfActivity, pdf) = export("PDF")
        assertEquals("failed" to "document is closed!", pdf.status to pdf.error)
        // An unchanged file list shows the failed PDF left nothing behind in score_exports.
        assertEquals(before, exports())
        assertNotNull(findText(pdfActivity.root, "document is closed!"))
        assertNotNull(findText(pdfActivity.root, "重试"))
    }

    @Test
    fun anOptionOutOfRangeIsRefusedWithItsMessage() {
        val activity = open(work().id)
        (findText(activity.root, "595") as EditText).setText("200")
        click(activity.root, "开始导出")
        runJob()
        assertEquals("页面宽高须在 300–1500 pt，页边距须在 10–80 pt", ScoreExportJobs.load(context, activity.exportTaskId!!).error)
        assertNotNull(findText(activity.root, "页面宽高须在 300–1500 pt"))
        click(activity.root, "重试")
        // Retry puts the same task id back in the queue.
        assertEquals("queued", ScoreExportJobs.summary(context, activity.exportTaskId!!).status)
    }

    @Test
    fun cancelStopsARunningJob() {
        // 80 bars make WAV synthesis long enough to be cancelled while its 合成音频 progress is
        // showing.
        val activity = open(work(bars = 80).id)
        listOf("WAV", "开始导出").forEach { click(activity.root, it) }
        runJob {
            until { findText(activity.root, "合成音频") != null }
            click(activity.root, "取消")
        }
        assertEquals("cancelled", ScoreExportJobs.load(context, activity.exportTaskId!!).status)
        // No output file remains after cancelling.
        assertEquals(emptyList<String>(), exports())
        assertNotNull(findText(activity.root, "已取消"))
    }

    @Test
    fun shareCarriesAContentUriAndSaveCopiesTheFile() {
        val (activity, task) = export("MusicXML")
        click(activity.root, "分享")
        // The share tap starts a chooser; the send intent is its EXTRA_INTENT and carries the file
        // as EXTRA_STREAM.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI joins the file provider authority and the exports path, ending with the result
        // file's name.
        assertEquals("content://com.lanrania.moduledev.score.files/exports/" + File(task.result).name, "${uri.scheme}://${uri.authority}${uri.path}")
        click(activity.root, "保存到…")
        val target = File(context.cacheDir, "saved.musicxml")
        // Answers the save-as picker with a file URI in the cache dir; the page must copy the
        // result there byte for byte.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        settle()
        assertArrayEquals(File(task.result).readBytes(), target.readBytes())
    }

    @Test
    fun anExportCutOffByARestartRunsAgainWhenTheFlowStarts() {
        // Enqueues a MIDI task directly, then clears the scheduler and marks the task running,
        // leaving it as if the process had died mid-export.
        val id = ScoreExportJobs.enqueue(context, ScoreExportTask(project = work(), format = "MIDI"))
        context.getSystemService(JobScheduler::class.java)!!.cancelAll()
        ScoreExportJobs.save(context, ScoreExportJobs.load(context, id).apply { status = "running" })
        // Opening the flow on the result page must schedule the stranded task again, which runJob
        // then finds and runs.
        val activity = open(null, ScorePage.EXPORT_RESULT)
        runJob()
        assertEquals("complete", ScoreExportJobs.load(context, id).status)
        assertNotNull(findText(activity.root, "导出完成 · MIDI"))
    }
}
