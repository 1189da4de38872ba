/*
 * Arranges dialog action TextViews into rows, choosing during measurement between one shared row,
 * the primary action alone above the rest, or one action per row. onMeasure picks the split,
 * stores it in rows and gives every child in a row an equal width and the row's tallest height.
 * onLayout then places children from that stored split, so it depends on a measure pass having run
 * first. Changing compact or singleRow triggers a new layout.
 */
package com.lanrania.module_custom.ui.score

import android.content.Context
import android.text.Layout
import android.view.ViewGroup
import android.widget.TextView

class ScoreDialogActions(
    context: Context,
    private val actions: List<TextView>,
    private val primary: TextView?
) : ViewGroup(context) {
    private val gap = ScoreUi.dp(context, 8)
    var compact = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }
    var singleRow = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }
    private var rows: List<List<TextView>> = emptyList()

    init {
        actions.forEach(::addView)
    }

    /**
     * Widest action (text width plus compound padding, bumped by 1f before truncation, or its
     * minWidth if larger) times the count, plus gaps; e.g. three actions, widest 100px, gap 24px:
     * 300 + 48 = 348. No actions gives 0.
     */
    fun singleRowWidth(): Int {
        return (actions.maxOfOrNull { action ->
            maxOf(
                action.minWidth,
                (
                    Layout.getDesiredWidth(action.text, action.paint) +
                        action.compoundPaddingLeft +
                        action.compoundPaddingRight +
                        1f
                    ).toInt()
            )
        } ?: 0) * actions.size + gap * (actions.size - 1).coerceAtLeast(0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // One row when the actions fit; otherwise the primary action gets a row of its own.
        val chosenRows =
            when {
                // No actions give no row at all.
                singleRow -> listOf(actions).filter { it.isNotEmpty() }
                // Order matters: a compact row that fits is tried before splitting off the primary
                // action.
                compact && actions.size >= 3 && fitsRow(width, actions.size) ->
                    listOf(actions)

                actions.size >= 3 && primary != null ->
                    listOf(
                        listOf(primary),
                        actions.filter { it !== primary })

                // Two actions share a row only when each fits in half the width after one gap.
                actions.size == 2 && fitsRow(width, 2) ->
                    listOf(actions)

                else ->
                    (listOfNotNull(primary) +
                        actions.filter { it !== primary }).map { listOf(it) }
            }
        rows = chosenRows
        var height = 0
        // Each child gets an equal share after gaps, e.g. width 320, gap 24, three children: (320
        // - 48) / 3 = 90.
        chosenRows.forEach { row ->
            val childWidth =
                ((width - gap * (row.size - 1)).coerceAtLeast(0)) / row.size
            row.forEach { child ->
                child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
            }
            // The first pass measures heights freely; the second pass forces every child to the
            // tallest height so the row is even.
            val rowHeight = row.maxOf(TextView::getMeasuredHeight)
            row.forEach { child ->
                child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)
                )
            }
            height += rowHeight
        }
        // Height is the sum of row heights plus one gap between each pair of rows.
        setMeasuredDimension(
            width,
            resolveSize(height + gap * (chosenRows.size - 1).coerceAtLeast(0), heightMeasureSpec)
        )
    }

    /**
     * True only when every action, not just count of them, fits the equal share; unlike
     * singleRowWidth, minWidth is not considered.
     */
    private fun fitsRow(width: Int, count: Int): Boolean {
        val childWidth = ((width - gap * (count - 1)).coerceAtLeast(0)) / count
        return actions.all { action ->
            Layout.getDesiredWidth(action.text, action.paint) +
                action.compoundPaddingLeft +
                action.compoundPaddingRight <= childWidth
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = 0
        rows.forEach { row ->
            var x = 0
            row.forEach { child ->
                child.layout(
                    x,
                    y,
                    x + child.measuredWidth,
                    y + child.measuredHeight
                )
                x += child.measuredWidth + gap
            }
            // The first child's height stands for the row, since all children were measured to the
            // same height.
            y += row.first().measuredHeight + gap
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
}
