/*
 * Tests the import page of ScoreFlowActivity. A file is written to the cache dir and the document
 * picker is answered with it; the page then previews the parsed parts, restores a backup or
 * refuses the file. 创建曲谱 turns a preview into a saved work opened in the editor. The tests load
 * that work from ScoreRepository to check pitches, lyrics, chords, ties and tempo. A last test
 * reopens a past import from the page's history dialog.
 */
package com.lanrania.moduledev

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.lanrania.module_custom.ui.score.ScoreBackup
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScoreImportTest : AppTest() {
    /**
     * Two parts over two measures: the melody carries the lyrics 小星星, a C major harmony and a G4
     * tied from measure 1 into measure 2, while the bass holds a C3 with a G3 chord note, then
     * rests.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?><score-partwise version="4.0"><part-list>
<score-part id="P1"><part-name>旋律</part-name></score-part><score-part id="P2"><part-name>低音</part-name></score-part></part-list>
<part id="P1"><measure number="1"><attributes><divisions>1</divisions><key><fifths>0</fifths></key><time><beats>4</beats><beat-type>4</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>
<harmony><root><root-step>C</root-step></root><kind>major</kind></harmony>
<note><pitch><step>C</step><octave>4</octave></pitch><duration>1</duration><lyric><text>小</text></lyric></note>
<note><pitch><step>E</step><octave>4</octave></pitch><duration>1</duration><lyric><text>星</text></lyric></note>
<note><pitch><step>G</step><octave>4</octave></pitch><duration>2</duration><tie type="start"/><lyric><text>星</text></lyric></note></measure>
<measure number="2"><note><pitch><step>G</step><octave>4</octave></pitch><duration>4</duration><tie type="stop"/></note></measure></part>
<part id="P2"><measure number="1"><attributes><divisions>1</divisions><clef><sign>F</sign><line>4</line></clef></attributes>
<note><pitch><step>C</step><octave>3</octave></pitch><duration>4</duration></note>
<note><chord/><pitch><step>G</step><octave>3</octave></pitch><duration>4</duration></note></measure>
<measure number="2"><note><rest/><duration>4</duration></note></measure></part></score-partwise>""".toByteArray()

    /** One track, 480 per quarter, named 钢琴: C4, E4 quarters and a G4 half. */
    private val midi = (listOf(0, 0xFF, 0x03, 6) + "钢琴".toByteArray().map { it.toInt() } + listOf(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20) +
        listOf(0, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0, 0, 0x90, 64, 100, 0x83, 0x60, 0x80, 64, 0) +
        listOf(0, 0x90, 67, 100, 0x87, 0x40, 0x80, 67, 0, 0, 0xFF, 0x2F, 0)).let { track ->
        (listOf(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 1, 0xE0, 0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, track.size) + track).map { it.toByte() }.toByteArray()
    }

    private fun start(): ScoreFlowActivity = Robolectric.buildActivity(ScoreFlowActivity::class.java,
        Intent(context, ScoreFlowActivity::class.java).putExtra("page", ScorePage.IMPORT.name)).setup().get().also { settle() }

    private val ScoreFlowActivity.root: View get() = window.decorView

    /** Taps 选择文件 and answers the picker with a file written under the cache dir. */
    private fun pick(activity: ScoreFlowActivity, name: String, bytes: ByteArray) {
        // Writes the bytes under the given name, so the page sees both the extension and the
        // content.
        val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
        click(activity.root, "选择文件")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The picker must be an ACTION_OPEN_DOCUMENT request; the reply is a plain file URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    private fun create(activity: ScoreFlowActivity): ScoreProject {
        // Tapping 创建曲谱 saves the previewed work and moves to the editor; the saved copy is
        // reloaded by the activity's projectId.
        click(activity.root, "创建曲谱")
        assertEquals(ScorePage.EDITOR, activity.page)
        return ScoreRepository(context).load(activity.projectId!!)
    }

    @Test
    fun musicXmlPreviewListsPartsAndCreatesTheWork() {
        val activity = start()
        pick(activity, "song.musicxml", xml)
        assertEquals(ScorePage.IMPORT_PREVIEW, activity.page)
        assertTrue(texts(activity.root).containsAll(listOf("旋律", "低音")))
        val work = create(activity)
        assertEquals(listOf("旋律", "低音"), work.parts().map { it.name })
        val melody = work.parts()[0].bars.flatMap { it.notes }
        // C4, E4, G4 and the tied G4 map to 60, 64, 67 and 67 in the work's key.
        assertEquals(listOf(60, 64, 67, 67), melody.map { it.midi(work.key) })
        assertEquals("小星星", melody.joinToString("") { it.lyric })
        assertEquals("C", melody[0].chord)
        // The tie becomes one link of kind tie from the G4 in measure 1 to the G4 in measure 2.
        assertEquals(1, work.links.count { it.kind == "tie" && it.start == melody[2].id && it.end == melody[3].id })
        // The chord note G3 is kept as an extra pitch, 55, on the bass C3.
        assertEquals(listOf(55), work.parts()[1].bars[0].notes[0].extraPitches)
    }

    @Test
    fun midiPreviewListsTheTrackAndCreatesItsNotes() {
        val activity = start()
        pick(activity, "song.mid", midi)
        assertTrue("钢琴" in texts(activity.root))
        val work = create(activity)
        // Only notes with degree above 0 are compared.
        assertEquals(listOf(60, 64, 67), work.allNotes().filter { it.degree > 0 }.map { it.midi(work.key) })
        assertEquals(120, work.bpm)
    }

    @Test
    fun plainTextShowsTheRefusal() {
        val activity = start()
        pick(activity, "notes.txt", "just words".toByteArray())
        // A text file leaves the page on IMPORT and only shows a toast naming the supported
        // formats.
        assertEquals(ScorePage.IMPORT, activity.page)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("当前支持 MusicXML、MXL 和标准 MIDI"))
    }

    @Test
    fun backupRestoresItsWorksUnderNewIds() {
        val repository = ScoreRepository(context)
        // Saves one work before exporting, so the backup holds exactly that work.
        val old = ScoreProject(title = "旧作").also(repository::save)
        val backup = ScoreBackup.export(context)
        val activity = start()
        pick(activity, "works.ssmbak", backup.readBytes())
        assertEquals("已恢复 1 个作品，可在作品库查看", ShadowToast.getTextOfLatestToast())
        // single requires exactly one project besides the original: the restored copy, saved under
        // a new id with （恢复） added to its title.
        val restored = repository.list().single { it.id != old.id }
        assertEquals("旧作（恢复）", restored.title)
        assertNotEquals(old.id, restored.id)
    }

    @Test
    fun reimportFromHistoryGivesTheSameParts() {
        val activity = start()
        pick(activity, "song.musicxml", xml)
        val parts = activity.imported!!.parts.map { it.first }
        // Going back from the preview returns to the import page, whose history lists
        // song.musicxml by name.
        activity.back()
        settle()
        click(activity.root, "song.musicxml")
        // Walks the dialog's view tree level by level: each step yields the children of the
        // previous level, ifEmpty(null) ends the sequence at the leaves, and the first ListView
        // found is taken.
        val list = generateSequence(listOf(ShadowDialog.getLatestDialog().window!!.decorView)) { views ->
            views.flatMap { (it as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<ListView>().first()
        list.performItemClick(null, 0, 0)
        settle()
        assertEquals(ScorePage.IMPORT_PREVIEW, activity.page)
        assertEquals(parts, activity.imported!!.parts.map { it.first })
        // The history keeps its own copy of the file, named with a prefix before _song.musicxml.
        assertTrue(activity.imported!!.sourcePath.endsWith("_song.musicxml"))
        assertTrue(texts(activity.root).containsAll(parts))
    }
}
