/*
 * Hosts a ScoreCanvasView in a horizontal scroller and lets two fingers zoom it. Every zoom change
 * goes through capture and restore: the current anchor note, its offset and the horizontal scroll
 * fraction are saved, the zoom is clamped, layout is requested, and restoreReady later puts the
 * anchor back in place. Measurement makes the canvas exactly baseWidth times zoom wide.
 * restoreReady keeps retrying until the scene is ready and layout has finished, then scrolls
 * horizontally here and vertically in the nearest ScrollView ancestor. Touch dispatch keeps
 * multi-finger gestures away from the horizontal scroller and from ancestors.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView

// 可双指缩放的横向曲谱容器，缩放后按锚点音符恢复滚动位置。
class ScoreViewport(context: Context, val score: ScoreCanvasView) : HorizontalScrollView(context) {
    /**
     * Clamped to 0.75..2.5 whenever restore sets it.
     */
    var zoom = 1f
        private set
    private var baseWidth = 0
    private var scaling = false
    /**
     * Pending state for restoreReady; null means nothing is waiting, which ends the retry loop.
     */
    private var restoring: ScoreViewportState? = null
    var onZoomChanged: ((Float) -> Unit)? = null
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            scaling = true
            // Keeps the vertical ScrollView or other ancestors from stealing the pinch.
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Scale factors multiply; zoom 1.0 with factor 1.2 asks for 1.2, while 2.4 with 1.2 is
            // clamped to 2.5.
            setZoom(zoom * d.scaleFactor)
            return true
        }
    })

    init {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(score, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // When the canvas finishes building its scene, any pending restore is tried again.
        score.onSceneReady = { restoreReady() }
    }

    private fun vertical(): ScrollView? {
        var p = parent
        while (p != null && p !is ScrollView) p = p.parent
        return p as? ScrollView
    }

    fun capture(): ScoreViewportState {
        val visible = Rect().also(score::getLocalVisibleRect)
        // Returns the note id and offset at the top of the visible part of the canvas, or null,
        // which falls back to an empty id and 0.
        val anchor = score.viewportAnchor(visible.top.toFloat())
        return ScoreViewportState(
            zoom,
            anchor?.first.orEmpty(),
            anchor?.second ?: 0f,
            scrollX / score.width.coerceAtLeast(1).toFloat()
        )
    }

    fun restore(state: ScoreViewportState) {
        zoom = state.zoom.coerceIn(0.75f, 2.5f)
        onZoomChanged?.invoke(zoom)
        restoring = state
        requestLayout()
        // 等重新布局后再恢复滚动位置。
        post(::restoreReady)
    }

    // 场景就绪且画布布局完成后才恢复，否则每 32ms 重试一次。
    private fun restoreReady() {
        val state = restoring ?: return
        if (!score.isSceneReady() || score.isLayoutRequested || baseWidth == 0) {
            postDelayed(::restoreReady, 32)
            return
        }
        restoring = null
        scrollTo((score.width * state.horizontal).toInt(), 0)
        val rect = score.anchorBounds(state.noteId) ?: return
        val scrollView = vertical() ?: return
        val point = Rect(0, 0, 1, 1)
        scrollView.offsetDescendantRectToMyCoords(score, point)
        val reserve = 8f * resources.displayMetrics.density
        // 按当前宽度换算保存的偏移，并限制在锚点能完整显示的范围内。
        val maxOffset = (scrollView.height - rect.height().coerceAtMost(scrollView.height.toFloat()) - reserve)
            .coerceAtLeast(0f)
        // For example, offset 20 at width 780 becomes 40 px.
        val stored = state.offset * score.width / 390f
        scrollView.scrollTo(scrollView.scrollX, (point.top + rect.top - stored.coerceIn(0f, maxOffset)).toInt())
    }

    /**
     * Zoom changes go through capture so the same note stays in view.
     */
    fun setZoom(value: Float) = restore(capture().copy(zoom = value))

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // On the second finger, a cancelled copy is sent to the scroller so it abandons any drag
        // in progress. The copy is recycled because obtain allocated it.
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.pointerCount == 2) {
            MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                .also {
                    super.dispatchTouchEvent(it)
                    it.recycle()
                }
            scaling = true
        }
        detector.onTouchEvent(ev)
        // While scaling or multi-touch, events are consumed here. Up or cancel ends the gesture
        // and releases ancestors again.
        if (ev.pointerCount > 1 || scaling) {
            parent?.requestDisallowInterceptTouchEvent(true)
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                scaling = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            return true
        }
        // 单指触摸交给 HorizontalScrollView 处理。
        return super.dispatchTouchEvent(ev)
    }

    // 画布宽度为可用宽度乘以缩放比例。
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Stays 0 until the first measure; restoreReady waits for a non-zero value.
        baseWidth = MeasureSpec.getSize(widthSpec)
        score.layoutParams.width = (baseWidth * zoom).toInt().coerceAtLeast(1)
        super.onMeasure(widthSpec, heightSpec)
    }

    // 子项宽度固定为缩放后的宽度，高度不受限制。
    override fun measureChildWithMargins(
        child: View,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int
    ) {
        child.measure(
            MeasureSpec.makeMeasureSpec((baseWidth * zoom).toInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
    }

    /**
     * Sends measureChild through the same exact-width measurement.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)

    override fun onDetachedFromWindow() {
        // Clearing the pending state makes any queued restoreReady return without scrolling.
        restoring = null
        super.onDetachedFromWindow()
    }
}
