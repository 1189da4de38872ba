/*
 * Checks how scores get created in ScoreFlowActivity. It covers a blank score (and its refusal
 * when storage is full), every legacy template instantiating into a valid project, and filter
 * words narrowing the template list. It also covers the path from the main screen's template tab
 * to a saved work, with favourites and recents, and custom templates next to a corrupt one. flow()
 * opens a page by its enum name, and opened() asserts the editor is showing before loading the
 * saved project by its id.
 */
package com.lanrania.moduledev

import android.content.Intent
import com.lanrania.module_custom.ui.score.ScoreFlowActivity
import com.lanrania.module_custom.ui.score.ScoreLegacy
import com.lanrania.module_custom.ui.score.ScoreNotation
import com.lanrania.module_custom.ui.score.ScorePage
import com.lanrania.module_custom.ui.score.ScoreProject
import com.lanrania.module_custom.ui.score.ScoreRepository
import com.lanrania.module_custom.ui.score.ScoreTemplateStore
import com.lanrania.module_host.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

class ScoreTemplatesTest : AppTest() {
    /**
     * The page extra is the enum's name, and templateName is an optional filter word; settle()
     * lets the page's background work post before the test reads it.
     */
    private fun flow(page: ScorePage, word: String? = null) = Robolectric.buildActivity(ScoreFlowActivity::class.java,
        Intent(context, ScoreFlowActivity::class.java).putExtra("page", page.name).putExtra("templateName", word)).setup().get().also { settle() }

    private fun root(activity: ScoreFlowActivity) = activity.window.decorView

    private fun opened(activity: ScoreFlowActivity): ScoreProject {
        assertEquals(ScorePage.EDITOR, activity.page)
        return ScoreRepository(context).load(activity.projectId!!)
    }

    @Test
    fun blankScoreIsSavedAndOpensInTheEditor() {
        val activity = flow(ScorePage.CREATE)
        click(root(activity), "新建空白曲谱")
        val work = opened(activity)
        // The repository lists exactly the new work, so the blank score is saved right away.
        assertEquals(listOf(work.id), ScoreRepository(context).list().map { it.id })
        assertEquals("简谱", work.notation)
    }

    @Test
    fun fullStorageRefusesTheBlankScoreWithAToast() {
        // Overrides the 1 GiB set in AppTest.device() with 100 blocks of which only 10 are free,
        // enough for the app to refuse a new score.
        ShadowStatFs.registerStats(context.filesDir, 100, 10, 10)
        val activity = flow(ScorePage.CREATE)
        click(root(activity), "新建空白曲谱")
        assertEquals(ScorePage.CREATE, activity.page)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法新建：设备存储空间不足"))
        assertTrue(ScoreRepository(context).list().isEmpty())
    }

    @Test
    fun eachTemplateKeyInstantiatesAndValidates() {
        // templates maps each legacy key to its shown name; every key must build a project that
        // passes validate().
        ScoreLegacy.templates.forEach { (key, name) ->
            val project = ScoreLegacy.template(context, key)
            project.validate()
            assertEquals(name, project.template)
            val parts = project.parts()
            // Two parts are expected when the name joins instruments with "+" or the key is one of
            // the four listed, and one part otherwise.
            assertEquals(key, if (name.contains("+") || key in listOf("piano", "guzheng", "piano_piano", "vocal_vocal")) 2 else 1, parts.size)
            parts.forEach { part ->
                assertTrue(key, part.notation in ScoreNotation.types && part.bars.size == 4)
                // For each notation ending in 线谱 other than 五线谱, passing the part's tuning to
                // tuning() must give the same result as the notation's default.
                if (part.notation.endsWith("线谱") && part.notation != "五线谱") assertEquals(key, ScoreNotation.tuning(part.notation), ScoreNotation.tuning(part.notation, part.tuning))
            }
        }
    }

    @Test
    fun templateNameWordsNarrowTheList() {
        // Each filter word maps to the exact set of template names it must leave on screen. Other
        // texts are dropped by keeping only known template names.
        mapOf(
            "单旋律" to setOf("钢琴简谱", "声乐简谱"),
            "歌词" to setOf("声乐简谱", "吉他 + 声乐", "尤克里里 + 声乐", "钢琴 + 声乐", "二重唱"),
            "吉他" to setOf("吉他独奏", "吉他 + 声乐"),
            "钢琴" to setOf("钢琴简谱", "钢琴大谱表", "钢琴 + 声乐", "钢琴 + 小提琴", "古筝 + 钢琴", "双钢琴"),
            "尤克里里" to setOf("尤克里里独奏", "尤克里里 + 声乐"),
            "古筝" to setOf("古筝单谱", "古筝双谱", "古筝 + 钢琴"),
            "声乐" to setOf("声乐简谱", "吉他 + 声乐", "尤克里里 + 声乐", "钢琴 + 声乐", "二重唱"),
            "节奏" to setOf("架子鼓节奏谱")
        ).forEach { (word, names) ->
            val shown = texts(root(flow(ScorePage.TEMPLATE_SELECT, word))).filter { it in ScoreLegacy.templates.values }
            assertEquals(word, names, shown.toSet())
        }
    }

    @Test
    fun templateChosenFromTheTemplateTabGivesASavedWork() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Selects the template tab through the indicator row built by the MagicIndicator stub.
        click(main.binding.magicIndicator, "模板")
        // instantiateItem hands back the fragment at page 1, whose view holds the 钢琴 entry that
        // starts ScoreFlowActivity.
        click(main.binding.viewPager.let { (it.adapter!!.instantiateItem(it, 1) as androidx.fragment.app.Fragment).requireView() }, "钢琴")
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(ScoreFlowActivity::class.java, intent).setup().get()
        settle()
        // Stars the first template in layout order, which the next assertion shows is 钢琴简谱.
        click(root(activity), "☆")
        click(root(activity), "收藏")
        assertEquals(listOf("钢琴简谱"), texts(root(activity)).filter { it in ScoreLegacy.templates.values })
        click(root(activity), "全部")
        click(root(activity), "钢琴大谱表")
        val work = opened(activity)
        assertEquals("钢琴大谱表", work.template)
        assertEquals(listOf("钢琴 · 右手" to "treble", "钢琴 · 左手" to "bass"), work.parts().map { it.name to it.clef })
        assertEquals(listOf("五线谱", "五线谱"), work.parts().map { it.notation })
        // Picking 钢琴大谱表 records its legacy key as recent, while the favourite stays the starred
        // one.
        assertEquals(listOf("legacy:piano"), ScoreTemplateStore(context).recentIds())
        assertEquals(setOf("legacy:piano_jianpu"), ScoreTemplateStore(context).favoriteIds())
        // The editor's "5" key adds a note of degree 5 to the first bar, and the change is saved
        // at once.
        click(root(activity), "5")
        assertEquals(listOf(5), opened(activity).bars[0].notes.map { it.degree })
    }

    @Test
    fun customTemplatesInstantiateAndCorruptOnesAreShown() {
        val store = ScoreTemplateStore(context)
        store.save(ScoreLegacy.template(context, "guitar_vocal"), "我的弹唱")
        // A file that is not valid JSON, so scanCustom() reports it as corrupt.
        context.filesDir.resolve("score_custom_templates/broken.json").writeText("{")
        val activity = flow(ScorePage.TEMPLATE_SELECT)
        // The first delete button found belongs to the corrupt entry; the check below proves that
        // it went and the saved template stayed.
        click(root(activity), "删除此模板")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "确认删除")
        assertTrue(store.scanCustom().corrupt.isEmpty() && findText(root(activity), "模板已损坏") == null)
        click(root(activity), "我的弹唱")
        val work = opened(activity)
        assertEquals("我的弹唱", work.template)
        // The custom template keeps the guitar-and-vocal parts it was saved from.
        assertEquals(listOf("吉他六线谱", "简谱"), work.parts().map { it.notation })
    }
}
