/*
 * Sizes and styles a dialog window so its panel fits the space the on-screen keyboard leaves free.
 * start() styles the window, registers layout, focus, inset and inset-animation listeners, then
 * runs a first update; every listener leads into update(), either directly or through runnables
 * posted on the panel. update() decides whether the keyboard is visible and measures the usable
 * area from that. It then sets the window width and the panel's maximumHeight and inlineEditing.
 * The running flag gates all posted work, and stop() clears listeners, callbacks and cached inset
 * state.
 */
package com.lanrania.module_custom.ui.score

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

internal class ScoreDialogWindowFit(
    private val dialog: Dialog,
    private val panel: ScoreDialogPanel,
    private val gravity: Int
) {
    /**
     * Checked by both runnables and by update, so callbacks still queued after stop() do nothing.
     */
    private var running = false
    private var observer: ViewTreeObserver? = null
    /**
     * Cached from the insets listener and animation progress; used when getRootWindowInsets
     * returns null.
     */
    private var latestInsets: WindowInsetsCompat? = null
    /**
     * Null until first observed; any change, including null to a value, triggers a delayed
     * re-measure.
     */
    private var lastImeVisible: Boolean? = null
    private val refresh = Runnable { if (running) update() }
    private val settledRefresh = Runnable { if (running) update() }
    /**
     * Removing before posting merges a burst of inset changes into a single update on a later
     * frame.
     */
    private fun scheduleUpdate() = run {
        if (running) {
            panel.removeCallbacks(refresh)
            panel.post(refresh)
        }
    }

    /**
     * Re-measures 250 ms later so the final frame is read after the keyboard and layout have had
     * time to settle.
     */
    private fun scheduleSettledUpdate() = run {
        if (running) {
            panel.removeCallbacks(settledRefresh)
            panel.postDelayed(settledRefresh, 250)
        }
    }

    /**
     * setLayout runs only when the width differs, so a layout pass that leaves the width unchanged
     * does not resize the window again.
     */
    private val updateListener = ViewTreeObserver.OnGlobalLayoutListener { update() }
    /**
     * inlineEditing depends on whether a panel EditText has focus, so a focus change re-runs
     * update and asks for a new panel layout.
     */
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        update()
        panel.requestLayout()
    }
    /**
     * onProgress only caches insets; onEnd schedules both an immediate and a settled update.
     * CONTINUE_ON_SUBTREE keeps dispatching the animation to child views.
     */
    private val insetAnimation = object : WindowInsetsAnimationCompat.Callback(
        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
    ) {
        override fun onProgress(
            insets: WindowInsetsCompat,
            runningAnimations: MutableList<WindowInsetsAnimationCompat>
        ): WindowInsetsCompat {
            latestInsets = insets
            return insets
        }

        override fun onEnd(animation: WindowInsetsAnimationCompat) {
            super.onEnd(animation)
            scheduleUpdate()
            scheduleSettledUpdate()
        }
    }

    fun start() {
        // Without a window nothing is registered and running stays false.
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setDimAmount(0.55f)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.setGravity(gravity)
        val decorView = window.decorView
        decorView.setPadding(0, 0, 0, 0)
        decorView.stateListAnimator = null
        decorView.elevation = 0f
        decorView.translationZ = 0f
        decorView.outlineProvider = null
        // Clears any earlier registration so repeated start() calls don't stack listeners.
        stop()
        running = true
        val decorObserver = window.decorView.viewTreeObserver
        decorObserver.addOnGlobalLayoutListener(updateListener)
        decorObserver.addOnGlobalFocusChangeListener(focusListener)
        observer = decorObserver
        ViewCompat.setOnApplyWindowInsetsListener(panel) { _, insets ->
            latestInsets = insets
            scheduleUpdate()
            insets
        }
        ViewCompat.setWindowInsetsAnimationCallback(window.decorView, insetAnimation)
        // Updates now, again on a later frame, and requests insets so the listener fires with
        // current values.
        update()
        scheduleUpdate()
        ViewCompat.requestApplyInsets(panel)
    }

    /**
     * Returns the area minus system bars and cutout, never the keyboard, each side at least 1.
     * Example: bounds 1080x2400 with bars of 80 px at the top and 48 px at the bottom give
     * 1080x2272. The fallback multiplies configuration dp by density (411 × 2.625 = 1078) and uses
     * the raw pixel size when the dp value is 0.
     */
    private fun boundsWithoutIme(): Pair<Int, Int> {
        var current: Context? = dialog.context
        // Unwraps context wrappers until it reaches an Activity or a context that is not a
        // wrapper.
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && current is Activity) {
            val metrics = current.windowManager.currentWindowMetrics
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            return (metrics.bounds.width() - insets.left - insets.right).coerceAtLeast(1) to
                (metrics.bounds.height() - insets.top - insets.bottom).coerceAtLeast(1)
        }
        val configuration = panel.resources.configuration
        val density = panel.resources.displayMetrics.density
        val width = if (configuration.screenWidthDp > 0) (configuration.screenWidthDp * density).toInt()
        else panel.resources.displayMetrics.widthPixels
        val height = if (configuration.screenHeightDp > 0) (configuration.screenHeightDp * density).toInt()
        else panel.resources.displayMetrics.heightPixels
        return width.coerceAtLeast(1) to height.coerceAtLeast(1)
    }

    private fun update() {
        with(ScoreUi) {
            if (!running) return
            val window = dialog.window ?: return
            val insets = ViewCompat.getRootWindowInsets(window.decorView) ?: latestInsets
            val imeVisible = insets?.isVisible(WindowInsetsCompat.Type.ime())
            if (imeVisible != lastImeVisible) {
                lastImeVisible = imeVisible
                scheduleSettledUpdate()
            }
            // The visible frame is used unless the keyboard is known to be hidden
            val visibleFrame = Rect().also(window.decorView::getWindowVisibleDisplayFrame)
            val (fallbackWidth, fallbackHeight) = boundsWithoutIme()
            // A null (unknown) keyboard state is treated like visible; only a known hidden
            // keyboard uses the fallback.
            val width = if (imeVisible != false && visibleFrame.width() > 0) visibleFrame.width() else fallbackWidth
            val height = if (imeVisible != false && visibleFrame.height() > 0) visibleFrame.height() else fallbackHeight
            // Once set, the flag can hold without focus while the height stays under 160 dp.
            val inlineEditing = imeVisible != false &&
                height < panel.context.dp(160) &&
                (panel.findFocus() is EditText || panel.inlineEditing)
            panel.inlineEditing = inlineEditing
            // If dp(32) is 96 and the width is 1080, the dialog is 984 wide; the 560 dp cap is
            // skipped when editing inline.
            val dialogWidth = (width - panel.context.dp(32)).coerceAtLeast(1)
                .let { if (inlineEditing) it else it.coerceAtMost(panel.context.dp(560)) }
            val margin = if (inlineEditing) 8 else if (height < panel.context.dp(360)) 16 else 32
            panel.maximumHeight = (height - panel.context.dp(margin)).coerceAtLeast(1)
            if (window.attributes.width != dialogWidth) window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Can be called repeatedly. Removing listeners from a dead ViewTreeObserver throws, so only a
     * live one is touched.
     */
    fun stop() {
        running = false
        panel.removeCallbacks(refresh)
        panel.removeCallbacks(settledRefresh)
        observer?.takeIf(ViewTreeObserver::isAlive)?.let {
            it.removeOnGlobalLayoutListener(updateListener)
            it.removeOnGlobalFocusChangeListener(focusListener)
        }
        observer = null
        ViewCompat.setOnApplyWindowInsetsListener(panel, null)
        dialog.window?.decorView?.let { ViewCompat.setWindowInsetsAnimationCallback(it, null) }
        latestInsets = null
        lastImeVisible = null
    }
}
