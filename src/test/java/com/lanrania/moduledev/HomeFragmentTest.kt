package com.lanrania.moduledev

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanrania.module_custom.ui.score.ScoreBar
import com.lanrania.module_custom.ui.score.ScoreHistory
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRecovery
import com.lanrania.module_custom.ui.score.ScoreRepository
import com.lanrania.module_custom.ui.score.ScoreStorage
import com.lanrania.module_custom.ui.score.ScoreThumbnailView
import com.lanrania.module_host.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.concurrent.thread

/** The 作品 tab (HomeFragment inside MainActivity), one test per job of the works library. */
class HomeFragmentTest : AppTest() {
    private val repository get() = ScoreRepository(context)
    private lateinit var activity: MainActivity

    private fun work(title: String, setup: ScoreProject.() -> Unit = {}) =
        ScoreProject(title = title).apply(setup).also { repository.save(it); Thread.sleep(2) }

    private fun byTitle(title: String) = repository.list().filter { it.title == title }

    /** Starts MainActivity and returns the 作品 page. */
    private fun start(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return home()
    }

    private fun home(): View = activity.binding.viewPager.let { pager ->
        (pager.adapter!!.instantiateItem(pager, 0) as Fragment).requireView()
    }

    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private inline fun <reified T : View> all(view: View): List<T> = views(view).filterIsInstance<T>()

    /** Titles of the work cards, in order. */
    private fun cards() = all<ScoreThumbnailView>(home()).map { it.project.title }

    /** Taps an item of the latest dialog's list. */
    private fun choose(item: String) {
        val list = all<ListView>(dialog()).single()
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(null, index, index.toLong())
        settle()
    }

    /** The shown text exactly title under root, then the nearest view above it that takes the press. */
    private fun press(root: View, title: String, long: Boolean = false) {
        var view: View = all<TextView>(root).firstOrNull { it.isShown && it.text.toString() == title } ?: error("no $title in ${texts(root)}")
        while (!(if (long) view.isLongClickable else view.isClickable)) view = view.parent as View
        if (long) view.performLongClick() else view.performClick()
        settle()
    }

    private fun tap(title: String, root: View = home()) = press(root, title)
    private fun longPress(title: String) = press(home(), title, true)

    private fun type(value: String, view: View = dialog()) {
        all<EditText>(view).single().setText(value)
        settle()
    }

    /** Taps 处理 on the card of the unreadable work whose id starts with id. */
    private fun handle(id: String) = tap("处理", findText(home(), "无法读取的作品 · $id")!!.parent as View)

    private fun started() = shadowOf(activity).nextStartedActivity.let { it.getStringExtra("page") to it.getStringExtra("projectId") }

    /** Answers the create-document picker with a new document and returns its file once written. */
    private fun answerPicker(name: String): File {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = File(context.cacheDir, name)
        val document = Uri.parse("content://com.android.externalstorage.documents/document/$name")
        shadowOf(context.contentResolver).registerOutputStreamSupplier(document) { target.outputStream() }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        settle()
        assertEquals("已保存到所选位置", ShadowToast.getTextOfLatestToast())
        return target
    }

    @Test
    fun listShowsEachWorkNewestFirstAfterLoadingAndRescans() {
        work("晚风") { lyricist = "李"; composer = "王"; tags = mutableListOf("民谣"); folder = "练习"; sourceName = "/x/song.xml"; key = "G"; beats = 3 }
        work("晨曲")
        // A save elsewhere holds the storage lock: the page is built at once and reads in the background.
        val held = CountDownLatch(1); val release = CountDownLatch(1)
        val saving = thread { synchronized(ScoreStorage.lock) { held.countDown(); release.await(30, TimeUnit.SECONDS) } }
        held.await()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(findText(home(), "正在读取作品"))
        assertTrue(saving.isAlive)
        release.countDown(); saving.join(); settle()
        assertNull(findText(home(), "正在读取作品"))
        assertEquals(listOf("晨曲", "晚风"), cards())
        val page = texts(home())
        assertTrue(page.contains("1 小节 · 3/4 · G 调"))
        assertTrue(page.contains("作者 · 李 / 王 · #民谣 · 文件夹 · 练习 · 导入 · song.xml"))
        work("夜曲")
        tap("↻")
        assertEquals(listOf("夜曲", "晨曲", "晚风"), cards())
    }

    @Test
    fun searchChipsSortAndPaging() {
        repeat(43) { work("练习 %02d".format(it)) { bars = MutableList(it % 3 + 1) { ScoreBar() } } }
        work("月光") { composer = "德彪西"; folder = "古典" }
        start()
        assertEquals(20, cards().size)
        type("德彪西", home())
        assertEquals(listOf("月光"), cards())
        type("", home())
        tap("全部作品")
        assertEquals(40, cards().size)
        tap("加载更多（剩余 4 个）")
        assertEquals(44, cards().size)
        tap("最近更新⌄")
        choose("按名称")
        assertEquals(listOf("月光", "练习 00", "练习 01"), cards().take(3))
        tap("文件夹")
        assertEquals(emptyList<String>(), cards())
        tap("古典")
        assertEquals(listOf("月光"), cards())
    }

    @Test
    fun longPressMenuRenamesCopiesMovesExportsAndTrashes() {
        val song = work("小夜曲")
        start()
        longPress("小夜曲"); choose("重命名"); type(""); tap("保存", dialog())
        assertEquals("名称不能为空", all<EditText>(dialog()).single().error)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        type("夜曲"); tap("保存", dialog())
        assertEquals("夜曲", repository.load(song.id).title)
        longPress("夜曲"); choose("复制作品")
        assertTrue(byTitle("夜曲 副本").single().id != song.id)
        longPress("夜曲 副本"); choose("移动到文件夹"); type("草稿"); tap("保存", dialog())
        assertEquals("草稿", byTitle("夜曲 副本").single().folder)
        longPress("夜曲"); choose("导出")
        assertEquals("EXPORT" to song.id, started())
        longPress("夜曲"); choose("移到回收站"); tap("移入", dialog())
        assertTrue(repository.load(song.id).trashed)
        assertEquals(listOf("夜曲 副本"), cards())
    }

    @Test
    fun trashRestoresDeletesAndPurgesExpiredWorks() {
        val now = System.currentTimeMillis()
        val old = work("旧作") { trashed = true; trashedAt = now - 31L * 86_400_000 }
        val tapped = work("甲") { trashed = true; trashedAt = now }
        val menu = work("乙") { trashed = true; trashedAt = now }
        val gone = work("丙") { trashed = true; trashedAt = now }
        start()
        assertFalse(File(context.filesDir, "score_projects/${old.id}.json").exists())
        tap("回收站")
        assertEquals(setOf("甲", "乙", "丙"), cards().toSet())
        tap("甲")
        assertFalse(repository.load(tapped.id).trashed)
        longPress("乙"); choose("恢复作品")
        assertFalse(repository.load(menu.id).trashed)
        longPress("丙"); choose("彻底删除"); tap("彻底删除", dialog())
        assertFalse(repository.list().any { it.id == gone.id })
        assertEquals(emptyList<String>(), cards())
    }

    @Test
    fun selectionMovesBacksUpTrashesRestoresAndDeletes() {
        val a = work("甲"); val b = work("乙"); work("丙")
        start()
        tap("管理"); tap("甲"); tap("乙")
        tap("移动"); type("合集"); tap("保存", dialog())
        assertEquals(listOf("合集", "合集"), listOf(a, b).map { repository.load(it.id).folder })
        tap("甲"); tap("乙"); tap("导出备份")
        val zip = answerPicker("备份.ssmbak")
        val manifest = ZipFile(zip).use { it.getInputStream(it.getEntry("manifest.json")).reader().readText() }
        assertTrue(manifest.contains("\"甲\"") && manifest.contains("\"乙\"") && !manifest.contains("\"丙\""))
        tap("移入回收站"); tap("移入", dialog())
        assertTrue(repository.load(a.id).trashed && repository.load(b.id).trashed)
        tap("回收站"); tap("管理"); tap("甲"); tap("批量恢复")
        assertFalse(repository.load(a.id).trashed)
        tap("乙"); tap("永久删除"); tap("永久删除", dialog())
        assertEquals(setOf("甲", "丙"), repository.list().map { it.title }.toSet())
    }

    @Test
    fun unreadableWorksRecoverFromAutosaveOrExportRawJson() {
        work("好作品")
        val saved = ScoreProject(title = "存档")
        ScoreRecovery(context).write(saved, saved, ScoreHistory())
        val works = File(context.filesDir, "score_projects")
        File(works, "${saved.id}.json").writeText("{\"title\": ")
        File(works, "0badf11e.json").writeText("not json")
        start()
        assertNotNull(findText(home(), "需要处理的异常项目"))
        handle(saved.id.take(8)); tap("尝试恢复", dialog())
        assertEquals("已恢复为新副本：存档（恢复副本）", ShadowToast.getTextOfLatestToast())
        assertEquals(1, byTitle("存档（恢复副本）").size)
        handle("0badf11e"); tap("尝试恢复", dialog())
        assertEquals("无法安全恢复：没有可验证的自动保存记录；请先导出原始文件", ShadowToast.getTextOfLatestToast())
        handle("0badf11e"); tap("导出原始文件", dialog())
        assertEquals("not json", answerPicker("raw.json").readText())
    }

    @Test
    fun lowStorageWarnsAndRefusesNewWorksAndChanges() {
        work("晨曲")
        val trashed = work("旧稿") { trashed = true; trashedAt = System.currentTimeMillis() }
        ShadowStatFs.registerStats(context.filesDir, 262144, 100, 100)
        start()
        tap("＋ 新建曲谱")
        assertNotNull(findText(dialog(), "当前为只读保护"))
        assertNull(shadowOf(activity).nextStartedActivity)
        tap("查看回收站"); longPress("旧稿"); choose("恢复作品")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("恢复失败：设备存储空间不足"))
        assertTrue(repository.load(trashed.id).trashed)
    }

    @Test
    fun emptyLibraryOpensCreateAndImport() {
        start()
        tap("创建第一首曲谱")
        assertEquals("CREATE" to null, started())
        tap("导入已有乐谱")
        assertEquals("IMPORT" to null, started())
    }
}
