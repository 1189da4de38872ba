/*
 * Hosts every page of the score feature in one activity, built in code with ScoreUi like the
 * library fragments. start() opens it on one ScorePage, optionally for one work (projectId) or
 * with a word that preselects templates (templateName). open() moves to another page and keeps the
 * one left on a back stack; back (the system back or a page's own action) returns through that
 * stack and finishes the activity when it is empty. The page, the stack and the ids survive a
 * recreation through the saved state. Each page is a Page whose view() fills the shell under the
 * header; leave() runs when the page is left or the activity goes. The system pickers are
 * registered here once, and pages reach them through pickDocument and createDocument.
 */
package com.lanrania.module_custom.ui.score

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.lanrania.module_custom.R

class ScoreFlowActivity : FragmentActivity() {
    companion object {
        fun start(context: Context, page: ScorePage, projectId: String? = null, templateName: String? = null) {
            val intent = Intent(context, ScoreFlowActivity::class.java)
                .putExtra("page", page.name)
                .putExtra("projectId", projectId)
                .putExtra("templateName", templateName)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private val titles = mapOf(
            ScorePage.CREATE to "新建曲谱", ScorePage.TEMPLATE_SELECT to "选择模板", ScorePage.SONG_INFO to "歌曲信息",
            ScorePage.EDITOR to "编辑曲谱", ScorePage.LYRICS to "歌词", ScorePage.PLAYBACK to "播放与练习",
            ScorePage.IMPORT to "导入乐谱", ScorePage.IMPORT_PREVIEW to "导入预览", ScorePage.EXPORT to "导出",
            ScorePage.EXPORT_RESULT to "导出结果", ScorePage.RECOGNITION to "图片 / PDF 参考制谱",
            ScorePage.AI_LYRICS to "AI 歌词", ScorePage.HUMMING to "哼唱转旋律"
        )
    }

    /** One page of the flow: its content under the header, and what to stop when it is left. */
    interface Page {
        fun view(): View
        fun leave() {}
    }

    lateinit var page: ScorePage
        private set
    private var current: Page? = null
    private var onPicked: ((Uri) -> Unit)? = null
    private var onCreated: ((Uri) -> Unit)? = null
    private val openDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onPicked?.invoke(it) }
    }
    private val newDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        uri?.let { onCreated?.invoke(it) }
    }
    var projectId: String? = null
    /** The editing session of each work open in this activity, shared by that work's pages. */
    val sessions = HashMap<String, ScoreEditSession>()
    var templateName: String? = null
    /** The decoded file that IMPORT_PREVIEW turns into a work. */
    var imported: ImportedScore? = null
    /** The export task EXPORT hands to EXPORT_RESULT; without one that page shows the newest. */
    var exportTaskId: String? = null
    /** The verse and text handed between LYRICS and AI_LYRICS. */
    var lyrics: Pair<Int, String>? = null
    /** Pages left by open(), each with the work it showed, newest last. */
    private val stack = ArrayList<Pair<ScorePage, String?>>()
    private lateinit var frame: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) Thread { runCatching { ScoreExportJobs.recover(applicationContext) } }.start()
        val state = savedInstanceState ?: intent.extras ?: Bundle()
        page = ScorePage.valueOf(state.getString("page") ?: ScorePage.CREATE.name)
        projectId = state.getString("projectId")
        templateName = state.getString("templateName")
        imported = state.getString("imported")?.let { Gson().fromJson(it, ImportedScore::class.java) }
        val pages = state.getStringArrayList("stackPages").orEmpty()
        val ids = state.getStringArrayList("stackIds").orEmpty()
        pages.forEachIndexed { index, name -> stack += ScorePage.valueOf(name) to ids[index].ifEmpty { null } }
        frame = FrameLayout(this)
        setContentView(frame)
        onBackPressedDispatcher.addCallback(this) { back() }
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("page", page.name)
        outState.putString("projectId", projectId)
        outState.putString("templateName", templateName)
        outState.putString("imported", imported?.let { Gson().toJson(it) })
        outState.putStringArrayList("stackPages", ArrayList(stack.map { it.first.name }))
        outState.putStringArrayList("stackIds", ArrayList(stack.map { it.second.orEmpty() }))
    }

    /** Opens the system document picker; onPicked gets the chosen document. */
    fun pickDocument(mimeTypes: Array<String>, onPicked: (Uri) -> Unit) {
        this.onPicked = onPicked
        openDocument.launch(mimeTypes)
    }

    /** The name the provider gives a picked document, or null. */
    fun displayName(uri: Uri): String? =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }

    /** Opens the system create-document picker for name; onCreated gets the new document. */
    fun createDocument(name: String, onCreated: (Uri) -> Unit) {
        this.onCreated = onCreated
        newDocument.launch(name)
    }

    override fun onDestroy() {
        current?.leave()
        super.onDestroy()
    }

    /** Shows next, for the work projectId; back returns to the page shown now. */
    fun open(next: ScorePage, projectId: String? = this.projectId) {
        stack += page to this.projectId
        page = next
        this.projectId = projectId
        render()
    }

    /** Returns to the page shown before, or finishes when this was the first. */
    fun back() {
        if (stack.isEmpty()) {
            finish()
            return
        }
        val (previous, id) = stack.removeAt(stack.size - 1)
        page = previous
        projectId = id
        render()
    }

    private fun render() {
        current?.leave()
        current = null
        frame.removeAllViews()
        frame.addView(pageView(), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** The shell of a page: the header with its title and a back action, then the page's content. */
    private fun pageView(): View = ScoreUi.run {
        with(this@ScoreFlowActivity) {
            val root = LinearLayout(this).apply {
                id = R.id.score_primary_shell
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFF7F5EF.toInt())
                applyRemainingSafePadding(0, 0, 0, 0, applyTop = true, applyBottom = true)
            }
            root.addView(header("曲谱", titles.getValue(page), "返回") { back() })
            val shown = when (page) {
                ScorePage.HUMMING -> ScoreHummingPage(this)
                ScorePage.IMPORT -> ScoreImportPage(this)
                ScorePage.IMPORT_PREVIEW -> ScoreImportPreviewPage(this)
                ScorePage.CREATE -> ScoreCreatePage(this)
                ScorePage.TEMPLATE_SELECT -> ScoreTemplateSelectPage(this)
                ScorePage.EDITOR -> ScoreEditorPage(this)
                ScorePage.SONG_INFO -> ScoreSongInfoPage(this)
                ScorePage.EXPORT -> ScoreExportPage(this)
                ScorePage.EXPORT_RESULT -> ScoreExportResultPage(this)
                ScorePage.PLAYBACK -> ScorePlaybackPage(this)
                ScorePage.LYRICS -> ScoreLyricsPage(this)
                ScorePage.AI_LYRICS -> ScoreAiLyricsPage(this)
                ScorePage.RECOGNITION -> ScoreRecognitionPage(this)
            }
            current = shown
            root.addView(shown.view(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            root
        }
    }
}
