/*
 * Draws a score on a single view from a layout computed off the main thread, and turns touches
 * into note selection, cross-bar range selection and span editing. Setting project clears
 * everything derived from the old layout and submits a new one through ensureScene. The loader
 * callback stores frame; geometry() then rescales the hit boxes to the current width, and onDraw
 * paints only the visible rows. onTouchEvent tries three things in a fixed order: a span handle
 * drag, then a range endpoint handle, then the gesture detector for taps and long presses.
 * Scrolling to a note waits in a pre-draw listener until the scene is ready, and
 * ScoreCanvasViewAccessibility reads hits and visibleHitIds.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

import androidx.core.view.ViewCompat

import kotlin.math.abs
import kotlin.math.hypot

/** 轻量曲谱画布：所有音符由主线程 Canvas 直接绘制，不创建任何节点。 */
class ScoreCanvasView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var project: ScoreProject = ScoreProject()
        set(value) {
            // The selected span survives a project swap only if the new project has the same id
            // and still holds a link with the same start, end, kind and verse. Its index is then
            // looked up again, so if link 3 becomes link 1 after an edit, selectedSpan becomes 1.
            val previous = selectedSpanIdentity.takeIf { selectedSpanProjectId == value.id }
            field = value
            selectedSpan = previous?.let { identity ->
                value.links.indexOfFirst { spanIdentity(it) == identity }.takeIf { it >= 0 }
            }
            if (selectedSpan == null) {
                selectedSpanIdentity = null
                selectedSpanProjectId = null
            }
            // Pending gestures, scroll targets, the background job and cached hits all belong to
            // the old layout, so all of them are dropped here.
            cancelGestures()
            clearScrollTarget()
            sceneLoader.cancel()
            frame = null
            // requested must be false before ensureScene runs below, or its guard would skip
            // submitting the new project.
            requested = false
            layoutPending = true
            layoutError = null
            // A hitWidth of 0 makes geometry() rebuild the scaled hit list on its next call, even
            // if the width has not changed.
            hitWidth = 0
            hits = emptyList()
            visibleHitIds = emptyList()
            lastDrawnNoteCount = 0
            contentDescription = "曲谱正在排版，完成后可选音"
            // requestLayout is needed because the measured height comes from the scene height.
            ensureScene(); requestLayout(); invalidate(); accessibility.invalidateRoot()
        }
    /**
     * selectedBar and selectedNote are passed to ScorePainter.draw for highlighting, and note -1
     * means the blank area of a bar. selectedIds holds the note ids of a range selection.
     */
    var selectedBar = 0; var selectedNote = -1; var selectedIds: Set<String> = emptySet()
    var selectedSpan: Int? = null
        private set
    /**
     * The identity and the project id together let the span selection be restored when project is
     * reassigned.
     */
    private var selectedSpanIdentity: SpanIdentity? = null
    private var selectedSpanProjectId: String? = null
    /**
     * The handle kind comes from spanHandles: 0 is start, 1 is end and 2 is the arch handle. It is
     * null when no span drag is active.
     */
    private var spanHandle: Int? = null
    /**
     * During a drag, spanPreview takes the place of the selected link in displayedProject.
     * spanInitial is the copy taken on ACTION_DOWN, and spanDownY is that touch's y in view
     * pixels.
     */
    private var spanPreview: ScoreLink? = null
    private var spanInitial: ScoreLink? = null
    private var spanDownY = 0f
    var onSpanSelected: ((Int) -> Unit)? = null
    var onSelect: ((Int, Int) -> Unit)? = null    // 主旋律：小节 / 显示音符（空白区 note=-1）
    var onPartSelect: ((Int, Int, Int) -> Unit)? = null // 伴奏：声部 / 小节 / 音符
    var onSceneReady: (() -> Unit)? = null
    var onSpanChange: ((Int, ScoreLink) -> Unit)? = null
    /**
     * True while a submission to sceneLoader has not yet called back.
     */
    private var requested = false
    var lastDrawnNoteCount = 0; private set

    /** 交给有界后台任务一次性求出布局几何，主线程绝不展开整首音符。 */
    internal var frame: ScoreSceneFrame? = null; private set
    var layoutError: String? = null; private set
    internal var sceneLoader = ScoreSceneLoader()
    /**
     * Holds the scene height from the last successful layout, in 390-wide units, so onMeasure
     * keeps the previous size while a new layout runs.
     */
    private var retainedSurfaceHeight = 320f
    /**
     * Hit boxes in view pixels, scaled from scene coordinates for the width stored in hitWidth.
     */
    internal var hits: List<ScorePainter.Hit> = emptyList(); private set
    private var hitWidth = 0
    /**
     * Indices into hits for the rows visible at the last draw; the accessibility helper uses them
     * as virtual view ids.
     */
    internal var visibleHitIds: List<Int> = emptyList(); private set

    var layoutPending: Boolean = true
        private set
    var layoutBuildCount = 0; private set
    /**
     * True while detached, which blocks ensureScene.
     */
    private var suspended = false

    /**
     * layoutPending is cleared only in the loader callback, so a frame kept from an earlier layout
     * does not count as ready while a new request runs.
     */
    fun isSceneReady(): Boolean = frame != null && !layoutPending

    /** 记录视口顶部附近第一个音符的 id 及其相对视口顶部的偏移（按 390 宽度换算）。 */
    fun viewportAnchor(top: Float): Pair<String, Float>? {
        // Takes the first note hit, in list order, whose bottom is at or below top; blank hits
        // (note -1) are skipped.
        val hit = hits.firstOrNull { it.note >= 0 && it.bounds.bottom >= top } ?: return null
        // The note is resolved in frame.project, the project the hits were built from, which can
        // differ from project.
        val note = frame?.project?.parts()?.getOrNull(hit.part)?.bars?.getOrNull(hit.bar)?.notes?.getOrNull(hit.note) ?: return null
        // The offset is converted back to 390-wide units. With a hit top of 500, top 460 and width
        // 780, the offset is 40 × 390 / 780 = 20. coerceAtLeast(1) avoids dividing by zero before
        // layout.
        return (note.id ?: return null) to (hit.bounds.top - top) * 390f / width.coerceAtLeast(1)
    }

    /** 按音符 id 查找命中框；尚无排版时返回 null。 */
    fun anchorBounds(id: String): RectF? = hits.firstOrNull {
        // Hits with note -1 give null from getOrNull and can never match an id.
        frame?.project?.parts()?.getOrNull(it.part)?.bars?.getOrNull(it.bar)?.notes?.getOrNull(it.note)?.id == id
    }?.bounds

    private var handleDrag = false

    /** 连线身份：起止音符、类型与段号（缺省为 1）。 */
    private fun spanIdentity(link: ScoreLink) =
        SpanIdentity(link.start, link.end, link.kind, link.verse ?: 1)

    fun selectSpan(index: Int?) = setSpanSelection(index, true)

    /** 按身份匹配并选中连线；scroll 决定是否滚动到起点音符。 */
    fun selectSpanMatching(link: ScoreLink, scroll: Boolean = true) {
        val identity = spanIdentity(link)
        // Matching by identity rather than by index finds the link even after onSpanChange has
        // rebuilt the list.
        setSpanSelection(project.links.indexOfFirst { spanIdentity(it) == identity }.takeIf { it >= 0 }, scroll)
    }

    private fun setSpanSelection(index: Int?, scroll: Boolean) {
        // An out-of-range index clears the selection, and any preview or grabbed handle is
        // dropped.
        selectedSpan = index?.takeIf { it in project.links.indices }
        spanPreview = null; spanHandle = null
        val link = selectedSpan?.let { project.links[it] }
        selectedSpanIdentity = link?.let { spanIdentity(it) }
        selectedSpanProjectId = link?.let { project.id }
        if (link != null) {
            // Selecting a span clears the range selection.
            selectedIds = emptySet()
            onSpanSelected?.invoke(selectedSpan!!)
            // Every bar of every part containing the start id files a scroll request. Each request
            // replaces the one before, so the last match wins.
            if (scroll) project.parts().forEachIndexed { part, scorePart ->
                scorePart.bars.forEachIndexed { bar, measure ->
                    measure.notes.indexOfFirst { it.id == link.start }.takeIf { it >= 0 }
                        ?.let { requestNoteOnScreen(bar, it, true, part) }
                }
            }
        }
        invalidate()
    }
    private data class SpanIdentity(
        val start: String,
        val end: String,
        val kind: String,
        val verse: Int
    )

    /** 拖动连线时用预览替换选中的连线，供绘制与命中使用。 */
    private fun displayedProject(): ScoreProject {
        /**
         * Before the first layout finishes, this returns project unchanged.
         */
        val base = frame?.project ?: return project
        val index = selectedSpan
        val preview = spanPreview
        /**
         * Only a copy of the link list is changed, so clearing spanPreview is enough to show the
         * committed links again.
         */
        return if (index == null || preview == null || index !in base.links.indices) base
        else base.copy(links = base.links.mapIndexed { current, link -> if (current == index) preview else link }.toMutableList())
    }

    /** 只返回视口内的连线。 */
    private fun spanCurves(): List<ScoreSpanPainter.Curve> {
        // geometry() may submit a layout and returns null until one exists.
        val scene = geometry() ?: return emptyList()
        val project = displayedProject()
        val bounds = Rect()
        val scale = width / 390f
        // The visible rect is converted to scene units with a margin of 24 on each side, so curves
        // crossing the viewport edge are kept. With scale 2 and a visible range of 0..1600 px,
        // rows from -24 to 824 are used. When the view is hidden or has no width, no rows are
        // used.
        val rows = if (scale <= 0f || !getLocalVisibleRect(bounds)) emptyList() else
            scene.index(project).visibleRows(bounds.top / scale - 24f, bounds.bottom / scale + 24f)
        return ScoreSpanPainter.curves(project, scene, rows)
    }

    private fun spanHandles(): List<Pair<Int, PointF>> {
        // A link that crosses rows gives several curves. The start handle comes from the curve
        // flagged first, the end handle from the curve flagged last, and each piece adds an arch
        // handle at its midpoint.
        val rendered = spanCurves().filter { it.link == selectedSpan }
        if (rendered.isEmpty()) return emptyList()
        return buildList {
            rendered.firstOrNull { it.first }?.let { add(0 to it.start) }
            rendered.lastOrNull { it.last }?.let { add(1 to it.end) }
            rendered.forEach { add(2 to it.at(.5f)) }
        }
    }

    private fun updateSpanDrag(event: MotionEvent) {
        val handle = spanHandle ?: return; val initial = spanInitial ?: return
        val scale = width / 390f
        // The start and end handles snap to the nearest note in the same part as the original
        // start note.
        if (handle < 2) {
            val scene = geometry() ?: return
            val index = scene.index(frame!!.project)
            val start = index.notes[initial.start] ?: return
            val part = start.segment.part
            val candidates = index.notes.entries.filter { it.value.segment.part == part }
            // Vertical distance is weighted four times, which favours notes on the same row. A
            // note 10 units to the side scores 100, while a note 6 units above scores 144.
            val entry = candidates.minByOrNull {
                val dx = it.value.point.x - event.x / scale
                val dy = it.value.point.y - event.y / scale
                dx * dx + dy * dy * 4f
            } ?: return
            val candidate = if (handle == 0) initial.copy(start = entry.key) else initial.copy(end = entry.key)
            // All bars of the part are flattened into one sequence, so start and end positions
            // compare across bar boundaries.
            val notes = frame!!.project.parts()[part].bars.flatMap { it.notes }
            val startIndex = notes.indexOfFirst { it.id == candidate.start }
            val endIndex = notes.indexOfFirst { it.id == candidate.end }
            // A candidate is kept only if end comes after start and both notes have degree > 0. A
            // tie also needs the two notes to be adjacent, with the same midi under project.key
            // and the same sorted extraPitches. Otherwise the previous preview stays.
            if (startIndex >= 0 && endIndex > startIndex && notes[startIndex].degree > 0 && notes[endIndex].degree > 0 &&
                (candidate.kind != "tie" || endIndex == startIndex + 1 && notes[startIndex].degree > 0
                    && notes[startIndex].midi(project.key) == notes[endIndex].midi(project.key)
                    && notes[startIndex].extraPitches.sorted() == notes[endIndex].extraPitches.sorted())
            ) spanPreview = candidate
        } else {
            // The layout is copied so that spanInitial is never changed.
            val layout = initial.layout?.copy() ?: ScoreSpanLayout()
            val deltaY = (event.y - spanDownY) / scale
            // For a lyric, offsetY follows the drag, clamped to ±60. For other kinds, arch moves
            // by twice the delta, against the drag when side >= 0. With scale 2, dragging up 20 px
            // gives a delta of -10, so arch rises by 20, clamped to 0..80.
            if (initial.kind == "lyric") layout.offsetY = (layout.offsetY + deltaY).coerceIn(-60f, 60f)
            else layout.arch = (layout.arch + deltaY * if (layout.side >= 0) -2 else 2).coerceIn(0f, 80f)
            spanPreview = initial.copy(layout = layout)
        }; invalidate()
    }

    /** 未暂停、未在请求中且尚无结果或错误时，才向后台提交一次排版。 */
    private fun ensureScene() {
        // Once layoutError is set, only retryLayout clears it, so a failed layout is not submitted
        // again on every draw or measure.
        if (suspended || requested || frame != null || layoutError != null) return
        requested = true; layoutPending = true
        val snapshot = project
        sceneLoader.submit(snapshot) { result ->
            requested = false
            layoutPending = false
            result.onSuccess {
                frame = it
                retainedSurfaceHeight = it.scene.height
                hitWidth = 0
                layoutBuildCount++
                contentDescription = "简谱画布；点击选音符，长按拖动选择跨小节范围"
            }
            result.onFailure {
                layoutError = "排版失败，点击重试"; contentDescription = "排版失败，点击重试"
            }
            // onSceneReady fires only after a successful layout; a failure leaves the error hint
            // and the retry path.
            requestLayout(); invalidate(); accessibility.invalidateRoot()
            if (isSceneReady()) onSceneReady?.invoke()
        }
    }

    /** 仅在排版失败后重新提交。 */
    fun retryLayout() {
        // Called from performClick, so tapping the failure hint submits the layout again.
        if (layoutError == null) return
        layoutError = null
        contentDescription = "曲谱正在排版，完成后可选音"
        ensureScene(); invalidate(); accessibility.invalidateRoot()
    }

    /** 取排版结果，并按视图宽度缓存缩放后的命中框。 */
    private fun geometry(viewWidth: Int = width): ScorePainter.Scene? {
        // Calling ensureScene here means any measure or draw after reattaching submits a layout if
        // none exists.
        ensureScene()
        val frame = frame ?: return null
        val scene = frame.scene
        // 宽度变化时按比例缩放命中框。
        if (viewWidth > 0 && hitWidth != viewWidth) {
            // For example, width 1170 gives a ratio of 3, so a scene box from 10 to 20 becomes 30
            // to 60 px.
            val ratio = viewWidth / 390f
            hits = scene.index(frame.project).hits.map {
                it.copy(bounds = RectF(it.bounds.left * ratio, it.bounds.top * ratio, it.bounds.right * ratio, it.bounds.bottom * ratio))
            }
            hitWidth = viewWidth
        }
        return scene
    }

    /** 主旋律中已选音符的首尾两个命中框，用作范围把手。 */
    private fun endpoints(): List<ScorePainter.Hit> {
        // Ids are looked up in the main melody only. At least two selected notes are needed, and
        // the handles are the first and last such hits in list order.
        val live = hits.filter {
            it.part == 0 && it.note >= 0 &&
                frame?.project?.bars?.getOrNull(it.bar)?.notes?.getOrNull(it.note)?.id in selectedIds
        }
        return if (live.size > 1) listOf(live.first(), live.last()) else emptyList()
    }
    private var anchor: ScorePainter.Hit? = null
    /**
     * Raw screen coordinates are kept because autoScroll moves the view under a finger that stays
     * still. Converting them again on each update keeps the range end correct after a scroll.
     */
    private var dragRawX = 0f; private var dragRawY = 0f
    var onRange: ((Int, Int, Int, Int) -> Unit)? = null // 锚点/终点 bar+note
    /**
     * Stops onRange from firing again while the finger stays on the same note.
     */
    private var lastRangeEnd: Pair<Int, Int>? = null

    /** 把手指的屏幕坐标转成画布坐标，更新范围终点。 */
    private fun updateRange() {
        val start = anchor ?: return
        val point = IntArray(2).also { getLocationOnScreen(it) }
        val x = dragRawX - point[0]; val y = dragRawY - point[1]
        // 拖动期间只判断当前视口内命中框。
        val hit = visibleHitIds.map { hits[it] }
            .filter { it.part == 0 && it.note >= 0 }
            .minByOrNull {
                // The vertical gap to the box (zero within its height) is squared and weighted by
                // four, plus the squared horizontal distance from the box centre. A finger 5 px
                // below a box and 30 px from its centre scores 100 + 900 = 1000.
                val vertical = if (y < it.bounds.top) it.bounds.top - y else if (y > it.bounds.bottom) y - it.bounds.bottom else 0f
                vertical * vertical * 4f + (it.bounds.centerX() - x) * (it.bounds.centerX() - x)
            } ?: return
        val end = hit.bar to hit.note
        if (end != lastRangeEnd) { lastRangeEnd = end; onRange?.invoke(start.bar, start.note, hit.bar, hit.note) }
    }
    /**
     * Always stops the autoScroll loop and lets the parent intercept touches again.
     */
    private fun endDrag() {
        anchor = null; handleDrag = false; lastRangeEnd = null
        removeCallbacks(autoScroll)
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    private fun cancelGestures() {
        endDrag()
        spanHandle = null; spanPreview = null; spanInitial = null
        val time = SystemClock.uptimeMillis()
        // A synthetic ACTION_CANCEL makes GestureDetector drop any pending long press or tap.
        val cancel = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        gestures.onTouchEvent(cancel); cancel.recycle()
    }

    /** 手指贴边时自动滚动父级 ScrollView,使范围能跨出当前屏幕。 */
    private val autoScroll = object : Runnable {
        override fun run() {
            // The loop ends once anchor is cleared.
            if (anchor == null) return
            // 向上遍历寻找滚动容器(曲谱可能被嵌套在其他布局内)
            var node = parent
            while (node != null && node !is ScrollView) node = node.parent
            val scroll = node as? ScrollView
            if (scroll != null) {
                val visible = Rect(); scroll.getGlobalVisibleRect(visible)
                val edge = 48f * resources.displayMetrics.density
                // A finger within 48 dp of the top or bottom of the ScrollView's visible area
                // scrolls it by 12 dp every 32 ms. At density 2, that is a 96 px edge and a 24 px
                // step.
                val delta = when {
                    dragRawY < visible.top + edge -> -12
                    dragRawY > visible.bottom - edge -> 12
                    else -> 0
                }
                if (delta != 0) {
                    scroll.scrollBy(0, (delta * resources.displayMetrics.density).toInt())
                    // After scrolling, the note under the still finger is found again.
                    updateRange()
                }
            }
            // The task reposts itself whether or not it scrolled, for as long as anchor is set.
            postDelayed(this, 32L)
        }
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // GestureDetector sends taps and long presses only if onDown returns true.
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (!isSceneReady()) return true
            val scale = width / 390f
            // A span wins the tap only if the nearest curve is within 10 scene units and span
            // editing is enabled through onSpanChange. Otherwise the span selection is cleared and
            // the first hit box containing the point is selected.
            val spanCurve = spanCurves()
                .minByOrNull { it.distance(e.x / scale, e.y / scale) }
                ?.takeIf { it.distance(e.x / scale, e.y / scale) < 10f }
            if (spanCurve != null && onSpanChange != null) {
                selectSpan(spanCurve.link)
                performClick()
                return true
            }
            selectSpan(null)
            hits.firstOrNull { it.bounds.contains(e.x, e.y) }?.let { hit ->
                select(hit)
                invalidate()
                performClick()
            }
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            if (!isSceneReady()) return
            // A long press starts a range only on a main melody note, not on a blank area.
            anchor = hits.firstOrNull { it.part == 0 && it.note >= 0 && it.bounds.contains(e.x, e.y) }
            val hit = anchor ?: return
            dragRawX = e.rawX; dragRawY = e.rawY; lastRangeEnd = hit.bar to hit.note
            parent.requestDisallowInterceptTouchEvent(true)
            // A one-note range is reported at once.
            onRange?.invoke(hit.bar, hit.note, hit.bar, hit.note)
            removeCallbacks(autoScroll); post(autoScroll)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    })

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // 按宽度把排版高度换算为测量高度；尚无排版时沿用上次的高度
        val height = geometry(w)?.height ?: retainedSurfaceHeight
        // Measured height is the scene height × width / 390, so a height of 1000 at width 780
        // gives 2000 px. Passing w to geometry scales the hits for this width before the width
        // property is updated.
        setMeasuredDimension(w, (height * w / 390f).toInt())
    }
    override fun onDraw(canvas: Canvas) {
        if (width <= 0) return
        val scene = geometry()
        val visible = Rect(); if (!getLocalVisibleRect(visible)) return // 屏外不绘制,使快速滚动保持有界
        if (scene == null) {
            // 尚无排版结果：白底上显示排版中或失败提示
            canvas.drawColor(Color.WHITE)
            val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF786F63.toInt()
                textSize = 14f * resources.displayMetrics.density
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(layoutError ?: "正在排版…", visible.exactCenterX(), visible.top + 48f * resources.displayMetrics.density, hint)
            return
        }
        val project = displayedProject()
        val ratio = width / 390f
        val visibleRect = RectF(visible.left / ratio, visible.top / ratio, visible.right / ratio, visible.bottom / ratio)
        // The accessibility tree is refreshed only when the set of visible ids changes.
        val ids = scene.index(project).visibleHitIds(visibleRect.top, visibleRect.bottom)
        if (ids != visibleHitIds) {
            visibleHitIds = ids
            accessibility.invalidateRoot()
        }
        // The painter receives the visible rect in scene units, so it paints only the visible
        // rows.
        lastDrawnNoteCount = ScorePainter.draw(
            canvas, project, width.toFloat(), false, 0, selectedBar, selectedNote, selectedIds,
            scene, visibleRect
        ).size
        val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8B6328.toInt() }
        // Handles sit 8 dp above the bottom of the hit box; onTouchEvent hit-tests the same point.
        endpoints().forEach {
            canvas.drawCircle(it.bounds.centerX(), it.bounds.bottom - 8f * resources.displayMetrics.density, 6f * resources.displayMetrics.density, handle)
        }
        // Curves and handles are in scene units, so the canvas is scaled by ratio and restored
        // afterwards. The circle radius of 5 and text size of 9 are scene units too.
        if (selectedSpan != null) handle.let { paint ->
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; canvas.save(); canvas.scale(ratio, ratio)
            spanCurves().filter { it.link == selectedSpan }.forEach { canvas.drawPath(it.path(), paint) }
            paint.style = Paint.Style.FILL
            spanHandles().forEach { (kind, point) ->
                canvas.drawCircle(point.x, point.y, 5f, paint)
                paint.textSize = 9f
                canvas.drawText(when(kind){0->"起";1->"止";else->"高"}, point.x+7f, point.y+3f, paint)
            }
            canvas.restore()
        }
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        suspended = false
        // The scroll listener is needed because onDraw paints only the visible area, so scrolling
        // must trigger a redraw.
        viewTreeObserver.addOnScrollChangedListener(scrollChanged); ensureScene()
    }
    private val scrollChanged = ViewTreeObserver.OnScrollChangedListener { invalidate(); accessibility.invalidateRoot() }
    override fun onDetachedFromWindow() {
        // The background job is cancelled and requested is reset so that reattaching can submit
        // again; frame is kept for reuse.
        suspended = true
        sceneLoader.cancel()
        requested = false
        viewTreeObserver.removeOnScrollChangedListener(scrollChanged)
        clearScrollTarget()
        cancelGestures()
        super.onDetachedFromWindow()
    }
    /**
     * This must stay above init, since Kotlin runs initializers in order; otherwise
     * setAccessibilityDelegate would receive null.
     */
    private val accessibility = ScoreCanvasViewAccessibility(this)

    init {
        isClickable = true; contentDescription = "曲谱正在排版，完成后可选音"
        ViewCompat.setAccessibilityDelegate(this, accessibility)
    }

    /**
     * Hover events go to the helper first, so touch exploration finds the virtual nodes.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    internal fun select(hit: ScorePainter.Hit) {
        if (!isSceneReady()) return
        // The hit indexes frame.project. A selection is refused when the note id at that index
        // differs in project, so notes that have moved cannot be chosen. Blank hits skip this
        // check.
        val shown = project.parts().getOrNull(hit.part)?.bars?.getOrNull(hit.bar) ?: return
        val current = frame!!.project.parts().getOrNull(hit.part)?.bars?.getOrNull(hit.bar) ?: return
        if (hit.note >= 0 && (shown.notes.getOrNull(hit.note)?.id == null ||
                shown.notes.getOrNull(hit.note)?.id != current.notes.getOrNull(hit.note)?.id)) return
        selectedBar = hit.bar; selectedNote = hit.note
        if (hit.part > 0) onPartSelect?.invoke(hit.part, hit.bar, hit.note) else onSelect?.invoke(hit.bar, hit.note)
    }
    /**
     * A note value below zero matches the first hit of that bar. A copy of the bounds is returned,
     * so the cached hits stay unchanged.
     */
    fun noteBounds(bar: Int, note: Int, part: Int = 0): RectF? =
        geometry()?.let { (hits.firstOrNull { it.part == part && it.bar == bar && (note < 0 || it.note == note) })?.bounds?.let(::RectF) }

    /** 延迟滚动目标;坐标以布局后的命中框为准,不做静态换算 */
    private data class ScrollTarget(val bar: Int, val note: Int, val smooth: Boolean, val part: Int = 0)
    private var scrollTarget: ScrollTarget? = null
    /**
     * The listener stays registered until it fires while the view is ready with no layout pending.
     * It then removes itself through clearScrollTarget and scrolls, jumping immediately when
     * smooth is false. Returning true lets the draw go ahead.
     */
    private val scrollWhenReady = ViewTreeObserver.OnPreDrawListener {
        // 等到排版就绪且没有待处理的布局请求才滚动
        if (isSceneReady() && !isLayoutRequested) {
            val target = scrollTarget
            clearScrollTarget()
            if (target != null) {
                noteBounds(target.bar, target.note, target.part)?.let { requestRectangleOnScreen(android.graphics.Rect().apply { it.roundOut(this) }, !target.smooth) }
            }
        }
        true
    }

    private fun clearScrollTarget() {
        scrollTarget = null
        // ViewTreeObserver throws if it is used after it stops being alive, hence the check.
        if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(scrollWhenReady)
    }

    fun requestNoteOnScreen(bar: Int, note: Int, smooth: Boolean = false, part: Int = 0) {
        // Only one target can be pending; invalidate makes sure a pre-draw pass happens.
        clearScrollTarget()
        scrollTarget = ScrollTarget(bar, note, smooth, part)
        viewTreeObserver.addOnPreDrawListener(scrollWhenReady)
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Before the view is ready, every event is consumed, and only ACTION_UP reaches
        // performClick, which retries after a failure.
        if (!isSceneReady()) { if (e.actionMasked == MotionEvent.ACTION_UP) performClick(); return true }
        dragRawX = e.rawX; dragRawY = e.rawY
        // The 22 dp handle radius is converted to scene units; with density 3 and scale 3, it is
        // 22 units.
        if (e.actionMasked == MotionEvent.ACTION_DOWN && selectedSpan != null && onSpanChange != null) {
            val scale = width / 390f
            // 按下时找最近的连线把手。
            val handle = spanHandles().minByOrNull { hypot(e.x / scale - it.second.x, e.y / scale - it.second.y) }
            if (handle != null && hypot(e.x / scale - handle.second.x, e.y / scale - handle.second.y) < 22f * resources.displayMetrics.density / scale) {
                // Copying the layout as well means edits in updateSpanDrag never reach the link
                // stored in project.
                spanHandle = handle.first; spanDownY = e.y; spanInitial = project.links.getOrNull(selectedSpan!!)?.copy(layout = project.links.getOrNull(selectedSpan!!)?.layout?.copy()); spanPreview = spanInitial
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        // Once a span handle is grabbed, every later event of the gesture goes to the span drag.
        spanHandle?.let {
            if (e.actionMasked == MotionEvent.ACTION_MOVE) updateSpanDrag(e)
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                val selected = selectedSpan; val preview = spanPreview; val initial = spanInitial
                spanHandle = null; spanPreview = null; spanInitial = null
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only ACTION_UP with a changed preview commits; ACTION_CANCEL discards the drag.
                // The span is selected again by identity because the committed link may have a new
                // start or end.
                if (e.actionMasked == MotionEvent.ACTION_UP && selected != null && preview != null && preview != initial) {
                    onSpanChange?.invoke(selected, preview); selectSpanMatching(preview, false)
                }
                invalidate()
            }
            return true
        }
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            val ends = endpoints()
            val handleRadius = 22f * resources.displayMetrics.density
            val hit = ends.indexOfFirst {
                abs(e.x - it.bounds.centerX()) < handleRadius && abs(e.y - (it.bounds.bottom - 8f * resources.displayMetrics.density)) < handleRadius
            }
            if (hit >= 0) {
                // The anchor becomes the opposite endpoint, so dragging one end keeps the other
                // fixed. Grabbing the first handle anchors the last one. lastRangeEnd is cleared
                // so the first move reports a range.
                anchor = ends[1 - hit]; handleDrag = true; lastRangeEnd = null
                parent.requestDisallowInterceptTouchEvent(true)
                post(autoScroll)
            }
        }
        // 锚点把手拖动只扩展范围，不再触发单音选择。
        if (!handleDrag) gestures.onTouchEvent(e)
        if (anchor != null && e.actionMasked == MotionEvent.ACTION_MOVE) updateRange()
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) endDrag()
        return true
    }
    /**
     * performClick also retries a failed layout.
     */
    override fun performClick(): Boolean { super.performClick(); retryLayout(); return true }
}
