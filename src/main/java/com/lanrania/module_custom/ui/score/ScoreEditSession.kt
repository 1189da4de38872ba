/*
 * The editing session of one work inside a ScoreFlowActivity, shared by every page of that work
 * (editor, song info, and the lyrics, playback and export pages). of() finds it in the activity's
 * sessions or opens it: off the main thread it reads the checkpoint, takes recovery's head and
 * history when there is one, and gets the work's save queue from ScoreSaveSessions. edit() is the
 * one way to change the work: it applies the change to a copy, which becomes project while the
 * change runs, and refuses it with its message when it throws or the copy does not validate;
 * otherwise it pushes the old state to history, tells the shown page through onChange and submits
 * the new state to the queue (the recovery journal). When the activity comes back to the front a
 * work changed elsewhere is loaded again (ScoreEditorState); when it finishes a checkpoint is
 * written and the queue forgotten. Read project again after every change: undo and refusals
 * replace the object.
 */
package com.lanrania.module_custom.ui.score

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ScoreEditSession private constructor(private val activity: ScoreFlowActivity, val projectId: String) {
    companion object {
        /** The session of work id in activity; the first call opens it. */
        fun of(activity: ScoreFlowActivity, id: String): ScoreEditSession =
            activity.sessions.getOrPut(id) { ScoreEditSession(activity, id).also { it.open(null) } }

        /**
         * The content of a page of session's work: a note while the work opens, then what form
         * adds once it is ready, or why it could not be opened; nothing more once the page is left.
         */
        fun page(activity: ScoreFlowActivity, session: ScoreEditSession?, left: () -> Boolean, form: (LinearLayout, ScoreEditSession) -> Unit): View =
            ScoreUi.run {
                with(activity) {
                    val content = vertical()
                    if (session == null) return content.apply { addFull(infoCard("没有作品", "请从作品库打开一首曲谱。")) }
                    content.addFull(text("正在打开作品…", 13f, 0xFF786F63.toInt()))
                    session.whenReady {
                        if (left()) return@whenReady
                        content.removeAllViews()
                        session.failure?.let { content.addFull(infoCard("打开失败", it)); return@whenReady }
                        form(content, session)
                    }
                    scroll(content)
                }
            }

        private val worker = Executors.newSingleThreadExecutor { Thread(it, "score-editor").apply { isDaemon = true } }
        private val main = Handler(Looper.getMainLooper())
    }

    private val context = activity.applicationContext
    private val key = "editor-$projectId"
    private var queue: ScoreSaveQueue? = null
    private var task: Future<*>? = null
    private val waiting = mutableListOf<() -> Unit>()
    private var edits = 0
    private var stopped = false

    /** The work as it is now; valid once ready. */
    lateinit var project: ScoreProject
        private set
    var history = ScoreHistory()
        private set
    val ready get() = ::project.isInitialized && failure == null
    /** Why the work could not be opened, or null. */
    var failure: String? = null
        private set
    /** True when storage is short: the work opens and plays, but changes are not saved. */
    var readOnly = false
        private set
    /** The last save outcome, shown by the pages. */
    var saveState = ""
        private set

    /** The selection: part (0 is the main part), bar, note (-1 is the blank of the bar) and a range of main-part note ids. */
    var part = 0; var bar = 0; var note = -1; var range: Set<String> = emptySet()
    /** Where the editor's view was when it was left. */
    var viewport: ScoreViewportState? = null

    /** Called after every change of project (edit, undo, redo, reload); set by the page shown. */
    var onChange: (() -> Unit)? = null
    /** Called when saveState changes. */
    var onStatus: (() -> Unit)? = null

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> stopped = true
                Lifecycle.Event.ON_START -> if (stopped) { stopped = false; verify() }
                Lifecycle.Event.ON_DESTROY -> close(activity.isFinishing)
                else -> Unit
            }
        })
    }

    /** Runs action on the main thread once the work is open (or has failed to open: see failure). */
    fun whenReady(action: () -> Unit) {
        if (::project.isInitialized || failure != null) action() else waiting += action
    }

    private fun open(notice: String?) {
        task = worker.submit {
            val outcome = runCatching {
                val checkpoint = ScoreRepository(context).checkpoint(projectId)
                val recovered = ScoreRecovery(context).recover(checkpoint)
                val opened = recovered?.first ?: checkpoint.snapshot()
                val canonical = ScoreRecovery.canonical(opened)
                val saves = ScoreSaveSessions.get(key, projectId) {
                    ScoreSaveQueue(projectId, canonical, ScoreAtomicSaver(context, projectId, checkpoint)::save)
                }
                Triple(opened, recovered?.second ?: ScoreHistory(), saves)
            }
            val readOnly = ScoreStorage.health(context).readOnly
            main.post {
                if (activity.isDestroyed) return@post
                outcome.onSuccess { (opened, restored, saves) ->
                    project = opened; history = restored; queue = saves; this.readOnly = readOnly
                    // Typing goes on after the last note of the work, or in the first bar when it has none.
                    if (notice == null) { bar = opened.bars.indexOfLast { it.notes.isNotEmpty() }.coerceAtLeast(0); note = opened.bars[bar].notes.lastIndex }
                    clampSelection()
                    notice?.let(::message)
                }.onFailure {
                    failure = if (it is FileNotFoundException) "作品不存在或已被删除" else "无法打开作品：${it.message ?: it.javaClass.simpleName}"
                }
                onChange?.invoke()
                waiting.toList().also { waiting.clear() }.forEach { it() }
            }
        }
    }

    /**
     * Changes the work: change gets a copy of project (also readable as project while it runs).
     * A change that throws, or leaves the work invalid, is refused with its message and changes
     * nothing. Returns whether it was applied.
     */
    fun edit(label: String, change: (ScoreProject) -> Unit): Boolean {
        if (!ready) return false
        val before = project
        val next = before.snapshot()
        project = next
        try {
            change(next)
            next.validate()
        } catch (e: Exception) {
            project = before
            message("${label}未完成：${e.message ?: e.javaClass.simpleName}")
            return false
        }
        history.push(before)
        changed()
        return true
    }

    fun undo() { if (ready) history.undo(project)?.let { project = it; changed() } }

    fun redo() { if (ready) history.redo(project)?.let { project = it; changed() } }

    private fun changed() {
        edits++
        clampSelection()
        onChange?.invoke()
        save(false)
    }

    private fun save(checkpoint: Boolean) {
        val saves = queue ?: return
        saves.submit(project, history, ScoreRecovery.canonical(project), checkpoint, { result ->
            saveState = result.fold({ "已自动保存" }, { "未保存：${it.message}" })
            result.exceptionOrNull()?.let { message("保存失败：${it.message}") }
            onStatus?.invoke()
        })
    }

    /** Keeps the selection inside the work after a change. */
    private fun clampSelection() {
        val parts = project.parts()
        part = part.coerceIn(0, parts.lastIndex)
        val bars = parts[part].bars
        bar = bar.coerceIn(0, bars.lastIndex)
        note = note.coerceIn(-1, bars[bar].notes.lastIndex)
        val ids = project.allNotes().map { it.id }.toSet()
        range = range.filterTo(mutableSetOf()) { it in ids }
    }

    fun message(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    /** Back in front: when the saved work was changed elsewhere, it is loaded again. */
    private fun verify() {
        val saves = queue ?: return
        if (!ready) return
        val state = ScoreEditorState(project.snapshot(), history.captureState(), saves.recoveryBaselines())
        val at = edits
        task = worker.submit {
            val disk = runCatching { ScoreRecovery.canonical(ScoreRepository(context).load(projectId)) }.getOrNull()
            if (state.conflictsWith(disk)) main.post {
                if (activity.isDestroyed || at != edits) return@post
                ScoreSaveSessions.forget(key)
                open("作品已在其他页面修改，已载入保存的版本")
            }
        }
    }

    /** Ends the session; finishing writes a checkpoint first. */
    private fun close(finishing: Boolean) {
        task?.cancel(true)
        activity.sessions.remove(projectId)
        onChange = null; onStatus = null
        if (!ready || !finishing) return
        save(true)
        ScoreSaveSessions.forget(key)
    }
}
