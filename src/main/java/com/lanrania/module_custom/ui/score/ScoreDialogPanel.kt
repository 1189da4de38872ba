/*
 * Stacks an optional title, a list of body views and an optional footer vertically inside a padded
 * card, and gives the bodies whatever height is left after the title, the footer and the gaps.
 * When inlineEditing is on and a body holds a focused EditText, it switches to a single row: the
 * title and the other bodies get zero size, the focused body fills the left side, and the footer
 * sits on the right, centred vertically. onMeasure stores the chosen body in inlineBody and the
 * spacing in gap, and onLayout reads both, so layout always follows the mode of the last measure
 * pass.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.ViewCompat
import com.lanrania.module_custom.ui.score.ScoreUi.dp
import com.lanrania.module_custom.ui.score.ScoreUi.rounded
import kotlin.math.min

/**
 * Children are added in the order title, bodies, footer, and each must not already have a parent,
 * since addView rejects views that do.
 */
class ScoreDialogPanel(context: Context, private val title: View?, private val bodies: List<View>, private val footer: View?) : ViewGroup(context) {
    /**
     * Spacing between stacked children. onMeasure rewrites it on every pass (16, 12 or 8 dp) and
     * onLayout reuses it.
     */
    private var gap = dp(context, 16)
    /**
     * Null in stacked mode. It is kept between passes so that a brief loss of EditText focus
     * during inline editing keeps the same body in the row.
     */
    private var inlineBody: View? = null
    /**
     * Together with the two sizes below, records the editor and panel size for which a scroll
     * request was last posted, so layout does not repost it each time.
     */
    private var lastInlineEditor: View? = null
    private var lastInlineWidth = 0
    private var lastInlineHeight = 0
    /**
     * Cap applied on top of the parent's height spec. Int.MAX_VALUE means no cap, and the compact
     * thresholds then use the spec height instead.
     */
    var maximumHeight = Int.MAX_VALUE
        set(value) { if (field != value) { field = value; requestLayout() } }
    var inlineEditing = false
        set(value) { if (field != value) { field = value; requestLayout() } }

    init {
        setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20))
        background = rounded(context, 0xfffffefb.toInt(), 24, 0xffeee6d9.toInt())
        title?.let { addView(it); ViewCompat.setAccessibilityHeading(it, true) }
        bodies.forEach(::addView)
        footer?.let(::addView)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        // With an UNSPECIFIED spec only the cap counts. For example, AT_MOST 500 with a cap of 400
        // gives 400.
        val constrainedHeight = min(
            maximumHeight,
            if (MeasureSpec.getMode(heightSpec) == UNSPECIFIED) maximumHeight else MeasureSpec.getSize(heightSpec),
        )
        val focus = findFocus()
        val focusedEditorBody = if (inlineEditing) {
            // The body containing the focused EditText wins. If the EditText is outside the
            // bodies, this gives null and the stacked mode is used.
            if (focus is EditText) bodies.firstOrNull { it.hasFocus() } else inlineBody
        } else {
            null
        }
        inlineBody = focusedEditorBody
        (footer as? ScoreDialogActions)?.singleRow = focusedEditorBody != null

        if (focusedEditorBody != null) {
            val editorPadding = dp(context, 12)
            val verticalPadding = dp(context, 4)
            // Only left and top are compared, because all four sides are always set together. The
            // check skips redundant setPadding calls during measure.
            if (paddingLeft != editorPadding || paddingTop != verticalPadding) setPadding(editorPadding, verticalPadding, editorPadding, verticalPadding)
            gap = dp(context, 12)
            val availableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
            val contentHeight = (constrainedHeight - paddingTop - paddingBottom).coerceAtLeast(0)
            // The footer gets its single-row width, capped so the editor keeps at least 120 dp
            // plus the gap. With 300 dp available and a 12 dp gap, the footer is capped at 168 dp.
            val footerWidth = ((footer as? ScoreDialogActions)?.singleRowWidth() ?: 0)
                .coerceAtMost((availableWidth - dp(context, 120) - gap).coerceAtLeast(0))
            val editorWidth = (availableWidth - footerWidth - if (footer != null) gap else 0).coerceAtLeast(0)

            // Zero-size EXACTLY specs make the hidden children take no space. onLayout then
            // collapses them to empty rects.
            title?.measure(MeasureSpec.makeMeasureSpec(0, EXACTLY), MeasureSpec.makeMeasureSpec(0, EXACTLY))
            bodies.forEach { body ->
                body.measure(
                    MeasureSpec.makeMeasureSpec(if (body == focusedEditorBody) editorWidth else 0, EXACTLY),
                    MeasureSpec.makeMeasureSpec(if (body == focusedEditorBody) contentHeight else 0, EXACTLY),
                )
            }
            footer?.measure(
                MeasureSpec.makeMeasureSpec(footerWidth, EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, AT_MOST),
            )
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(constrainedHeight, heightSpec))
            return
        }

        // Height used only to choose compactness. At 300 dp the panel is compact (padding 16/12,
        // gap 12). Below 240 dp it is very compact (padding 16/8, gap 8).
        val preferredHeight = if (maximumHeight == Int.MAX_VALUE) constrainedHeight else maximumHeight
        val compactHorizontally = preferredHeight < dp(context, 360)
        val veryCompact = preferredHeight < dp(context, 240)
        val horizontalPadding = dp(context, if (compactHorizontally) 16 else 20)
        val verticalPadding = dp(context, if (veryCompact) 8 else if (compactHorizontally) 12 else 20)
        if (paddingLeft != horizontalPadding || paddingTop != verticalPadding) setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        gap = dp(context, if (veryCompact) 8 else if (compactHorizontally) 12 else 16)
        (footer as? ScoreDialogActions)?.compact = compactHorizontally
        val contentHeight = (constrainedHeight - paddingTop - paddingBottom).coerceAtLeast(0)
        val contentWidthSpec = MeasureSpec.makeMeasureSpec((width - paddingLeft - paddingRight).coerceAtLeast(0), EXACTLY)
        val visibleBodies = bodies.filter { it.visibility != GONE }
        // The heading gap applies only when something follows the title, and the footer divider
        // only when at least one body is visible. Three visible bodies add two body gaps.
        val bodyHeadingGap = if (title != null && (visibleBodies.isNotEmpty() || footer != null)) gap else 0
        val footerDivider = if (footer != null && visibleBodies.isNotEmpty()) gap else 0
        val bodyGapTotal = (visibleBodies.size - 1).coerceAtLeast(0) * gap

        // The footer is measured first and the title second, so the bodies only share what both
        // leave over.
        measureChild(contentWidthSpec, footer, contentHeight)
        measureChild(contentWidthSpec, title, contentHeight - (footer?.measuredHeight ?: 0) - bodyHeadingGap - footerDivider)
        var remainingBodyHeight = (contentHeight - (title?.measuredHeight ?: 0) - (footer?.measuredHeight ?: 0) - bodyHeadingGap - footerDivider - bodyGapTotal).coerceAtLeast(0)
        // The remaining height is split evenly among the bodies not yet measured, and room a short
        // body leaves unused passes on. With 300 left for 3 bodies, if the first takes 40, the
        // second may take up to 130.
        visibleBodies.forEachIndexed { index, body ->
            val share = remainingBodyHeight / (visibleBodies.size - index)
            measureChild(contentWidthSpec, body, share)
            remainingBodyHeight = (remainingBodyHeight - body.measuredHeight).coerceAtLeast(0)
        }
        val desiredHeight = paddingTop + paddingBottom +
            (title?.measuredHeight ?: 0) + (footer?.measuredHeight ?: 0) +
            visibleBodies.sumOf { it.measuredHeight } + bodyHeadingGap + footerDivider + bodyGapTotal
        // Reports the stacked content height, but never more than the constrained height.
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(min(desiredHeight, constrainedHeight), heightSpec))
    }

    private fun measureChild(contentWidthSpec: Int, child: View?, maxHeight: Int) {
        // AT_MOST lets each child stay shorter than its allowance. A negative allowance is clamped
        // to 0.
        child?.measure(
            contentWidthSpec,
            MeasureSpec.makeMeasureSpec(maxHeight.coerceAtLeast(0), AT_MOST),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val editorBody = inlineBody
        if (editorBody != null) {
            title?.layout(0, 0, 0, 0)
            bodies.filter { it !== editorBody }.forEach { it.layout(0, 0, 0, 0) }
            editorBody.layout(paddingLeft, paddingTop, paddingLeft + editorBody.measuredWidth, paddingTop + editorBody.measuredHeight)
            footer?.let { actions ->
                val actionLeft = width - paddingRight - actions.measuredWidth
                // Centres the footer in the content area. The offset is clamped at 0 when the
                // footer is taller than the space.
                val actionTop = paddingTop + ((height - paddingTop - paddingBottom - actions.measuredHeight) / 2).coerceAtLeast(0)
                actions.layout(actionLeft, actionTop, actionLeft + actions.measuredWidth, actionTop + actions.measuredHeight)
            }
            val focusedEditor = findFocus() as? EditText
            // The request is posted only when the focused editor or the panel size changed since
            // the last post.
            if (focusedEditor != null && (focusedEditor !== lastInlineEditor || width != lastInlineWidth || height != lastInlineHeight)) {
                lastInlineEditor = focusedEditor
                lastInlineWidth = width
                lastInlineHeight = height
                // Bring the editor into view: its whole drawing rect when it fits in the body,
                // otherwise only its focused rect.
                focusedEditor.post {
                    // State is checked again inside the post, because editing may end or focus may
                    // move before it runs.
                    if (inlineEditing && focusedEditor.hasFocus()) {
                        val rect = Rect()
                        if (focusedEditor.height <= editorBody.height) focusedEditor.getDrawingRect(rect)
                        else focusedEditor.getFocusedRect(rect)
                        focusedEditor.requestRectangleOnScreen(rect, true)
                    }
                }
            }
            return
        }
        // Clearing this makes the next entry into inline editing post a scroll request again.
        lastInlineEditor = null
        var y = paddingTop
        val visibleBodies = bodies.filter { it.visibility != GONE }
        // The title gap follows the same condition as in onMeasure, so laid-out positions match
        // the measured height.
        title?.let { y = placeView(y, it); if (visibleBodies.isNotEmpty() || footer != null) y += gap }
        visibleBodies.forEachIndexed { index, view -> if (index > 0) y += gap; y = placeView(y, view) }
        footer?.let { if (visibleBodies.isNotEmpty()) y += gap; placeView(y, it) }
    }

    private fun placeView(top: Int, view: View): Int {
        // Each stacked child is stretched to the full content width and keeps its measured height.
        view.layout(paddingLeft, top, width - paddingRight, top + view.measuredHeight)
        return top + view.measuredHeight
    }

    /**
     * Default children match the panel width and wrap their height.
     */
    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
