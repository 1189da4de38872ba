/*
 * Helpers that shape score dialog content: wrapping content so it scrolls, and giving lists and
 * their rows a shared flat, rounded look with dp-based sizes.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView

/**
 * Views that already scroll are returned unchanged; anything else is wrapped at full width and
 * content height, so it must not already have a parent.
 */
fun scoreDialogScrollable(context: Context, view: View): View =
    if (view is AbsListView || view is ScrollView || view is NestedScrollView) {
        view
    } else {
        ScrollView(context).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipToPadding = false
            addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }

fun ListView.styleScoreDialogList() {
    divider = ColorDrawable(0xFFEEE6D9.toInt())
    dividerHeight = ScoreUi.dp(context, 1)
    // Transparent selector and cache hint leave press feedback to the row backgrounds.
    selector = ColorDrawable(Color.TRANSPARENT)
    isVerticalScrollBarEnabled = true
    overScrollMode = View.OVER_SCROLL_NEVER
    cacheColorHint = Color.TRANSPARENT
    setPadding(0, 0, 0, 0)
}

fun View.styleScoreDialogRow() {
    minimumHeight = ScoreUi.dp(context, 52)
    setPadding(
        ScoreUi.dp(context, 12),
        ScoreUi.dp(context, 12),
        ScoreUi.dp(context, 12),
        ScoreUi.dp(context, 12)
    )
    background = ScoreUi.statefulRounded(
        context,
        radiusDp = 12,
        normalFill = 0xFFFFFEFB.toInt(),
        pressedFill = 0xFFFBF3DF.toInt(),
        pressedStroke = 0xFFFBF3DF.toInt()
    )
    // Clearing the animator, elevation and translationZ keeps rows flat, with no shadow or lift
    // when pressed.
    stateListAnimator = null
    elevation = 0f
    translationZ = 0f
}
