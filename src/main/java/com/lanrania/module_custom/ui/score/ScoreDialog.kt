/*
 * Builds and shows a custom-styled modal dialog from a builder, combining an optional title, a
 * scrollable message, a caller-supplied view, a single- or multi-choice list and up to three
 * buttons inside a ScoreDialogPanel. The Builder only collects values; create() passes them to the
 * private constructor, and nothing is laid out until onCreate runs on first show. Multi-choice
 * state lives in the caller's own BooleanArray, which the list toggles in place. onStart attaches
 * a ScoreDialogWindowFit to the panel and onStop stops it, so it relies on onCreate having
 * assigned the panel first.
 */
package com.lanrania.module_custom.ui.score

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.lanrania.module_custom.R

class ScoreDialog private constructor(
    context: Context,
    private val titleText: CharSequence?,
    private val messageText: CharSequence?,
    private val customView: View?,
    private val items: Array<CharSequence>?,
    internal val checked: BooleanArray?,
    private val itemListener: DialogInterface.OnClickListener?,
    private val multiListener: DialogInterface.OnMultiChoiceClickListener?,
    private val positive: ButtonSpec?,
    private val negative: ButtonSpec?,
    private val neutral: ButtonSpec?,
    private val cancelableValue: Boolean
) : Dialog(context, R.style.ScoreFlatDialog) {
    /**
     * Assigned only in onCreate; the Dialog lifecycle runs onCreate before onStart, which reads
     * it.
     */
    private lateinit var panel: ScoreDialogPanel
    /**
     * Created on the first onStart and reused across later stop/start cycles.
     */
    private var windowFit: ScoreDialogWindowFit? = null
    /**
     * Insertion order is neutral, negative, positive, and that order is passed to
     * ScoreDialogActions.
     */
    private val buttons = linkedMapOf<Int, TextView>()

    class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var view: View? = null
        private var items: Array<CharSequence>? = null
        private var checked: BooleanArray? = null
        private var itemListener: DialogInterface.OnClickListener? = null
        private var multiListener: DialogInterface.OnMultiChoiceClickListener? = null
        private var positive: ButtonSpec? = null
        private var negative: ButtonSpec? = null
        private var neutral: ButtonSpec? = null
        private var cancelable = true
        private var dismissListener: DialogInterface.OnDismissListener? = null

        fun setTitle(value: CharSequence?) = apply { title = value }
        fun setMessage(value: CharSequence?) = apply { message = value }
        fun setView(value: View) = apply { view = value }

        // Clears any earlier multi-choice states, so the list opens in single-tap mode that
        // dismisses on selection.
        fun setItems(values: Array<CharSequence>, listener: DialogInterface.OnClickListener) = apply {
            items = values
            itemListener = listener
            checked = null
        }

        // The states array is stored, not copied; its length should match values, since clicks
        // index it by row position.
        fun setMultiChoiceItems(values: Array<CharSequence>, states: BooleanArray, listener: DialogInterface.OnMultiChoiceClickListener) = apply {
            items = values
            checked = states
            multiListener = listener
        }

        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) = apply { positive = ButtonSpec(text, listener) }
        // The destructive styling is applied only to the positive button.
        fun setDestructivePositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) = apply {
            positive = ButtonSpec(text, listener, destructive = true)
        }
        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) = apply { negative = ButtonSpec(text, listener) }
        fun setNeutralButton(text: CharSequence, listener: DialogInterface.OnClickListener?) = apply { neutral = ButtonSpec(text, listener) }
        fun setCancelable(value: Boolean) = apply { cancelable = value }
        fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = apply { dismissListener = listener }

        // The constructor takes no dismiss listener, so it is attached to the finished dialog when
        // one was set.
        fun create(): ScoreDialog {
            return ScoreDialog(context, title, message, view, items, checked, itemListener, multiListener, positive, negative, neutral, cancelable)
                .also { dialog -> dismissListener?.let { dialog.setOnDismissListener(it) } }
        }

        fun show(): ScoreDialog {
            return create().also { it.show() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(ScoreUi) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(cancelableValue)
            setCanceledOnTouchOutside(cancelableValue)
            // A null or blank title produces no title view at all.
            val titleView = titleText?.takeIf { it.isNotBlank() }?.let { context.text(it, 20f, 0xFF252019.toInt(), true) }
            val contents = mutableListOf<View>()
            messageText?.let { value ->
                contents += scoreDialogScrollable(context, context.text(value, 14f, 0xFF786F63.toInt()).apply {
                    setLineSpacing(context.dp(3).toFloat(), 1f)
                    // Only long messages become selectable, e.g. a 200-character message is
                    // selectable while a 100-character one is not.
                    setTextIsSelectable(value.length > 160)
                })
            }
            customView?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                contents += scoreDialogScrollable(context, view)
            }
            items?.let { values ->
                val list = ListView(context)
                list.styleScoreDialogList()
                list.choiceMode = if (checked == null) ListView.CHOICE_MODE_NONE else ListView.CHOICE_MODE_MULTIPLE
                list.adapter = object : BaseAdapter() {
                    override fun getCount(): Int = values.size
                    override fun getItem(position: Int): CharSequence = values[position]
                    override fun getItemId(position: Int): Long = position.toLong()
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                        // Row layout: check box, label, trailing arrow
                        val row = convertView as? LinearLayout ?: list.context.horizontal().apply {
                            styleScoreDialogRow()
                            addView(CheckBox(context).apply {
                                // The check box takes no clicks or focus, so taps reach the list's
                                // item click listener and the row toggles the state.
                                isClickable = false
                                isFocusable = false
                                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                stateListAnimator = null
                                elevation = 0f
                                translationZ = 0f
                                buttonTintList = ColorStateList(
                                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                                    intArrayOf(0xFF8B6328.toInt(), 0xFF786F63.toInt())
                                )
                            }, LinearLayout.LayoutParams(context.dp(36), ViewGroup.LayoutParams.WRAP_CONTENT))
                            addView(context.text("", 14f, 0xFF252019.toInt()), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            addView(
                                context.text("›", 20f, 0xFF786F63.toInt()).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                                LinearLayout.LayoutParams(context.dp(24), ViewGroup.LayoutParams.WRAP_CONTENT)
                            )
                        }
                        // Positions beyond the states array read as unchecked rather than
                        // throwing, e.g. row 2 with a two-element array shows unchecked.
                        val isChecked = checked?.getOrNull(position) == true
                        (row.getChildAt(0) as CheckBox).apply {
                            visibility = if (checked == null) View.GONE else View.VISIBLE
                            this.isChecked = isChecked
                        }
                        (row.getChildAt(1) as TextView).apply {
                            text = values[position]
                            setTextColor(if (isChecked) 0xFF8B6328.toInt() else 0xFF252019.toInt())
                        }
                        // The trailing arrow shows only in single-choice mode; the check box shows
                        // only in multi-choice mode.
                        row.getChildAt(2).visibility = if (checked == null) View.VISIBLE else View.GONE
                        row.isSelected = isChecked
                        // In multi-choice mode a selected or unselected suffix is appended so
                        // screen readers announce the state the hidden check box cannot.
                        row.contentDescription = values[position].toString() + (
                            if (checked == null) "" else if (isChecked) "，已选择" else "，未选择"
                        )
                        return row
                    }
                }
                // Single-choice taps call the item listener and then close the dialog;
                // multi-choice taps flip the stored state, redraw the rows and report the new
                // value while the dialog stays open.
                list.setOnItemClickListener { _, _, which, _ ->
                    val states = checked
                    if (states == null) {
                        itemListener?.onClick(this@ScoreDialog, which)
                        dismiss()
                    } else {
                        states[which] = !states[which]
                        (list.adapter as BaseAdapter).notifyDataSetChanged()
                        multiListener?.onClick(this@ScoreDialog, which, states[which])
                    }
                }
                contents += list
            }
            // Null button specs are dropped, so only configured buttons are created, in neutral,
            // negative, positive order.
            listOf(
                DialogInterface.BUTTON_NEUTRAL to neutral,
                DialogInterface.BUTTON_NEGATIVE to negative,
                DialogInterface.BUTTON_POSITIVE to positive
            ).mapNotNull { (which, spec) -> spec?.let { which to it } }.forEach { (which, spec) ->
                val button = context.button(spec.text.toString(), which == DialogInterface.BUTTON_POSITIVE) {
                    // Every button runs its listener first and then dismisses, so listeners still
                    // see the dialog open.
                    spec.listener?.onClick(this@ScoreDialog, which)
                    dismiss()
                }.apply {
                    minHeight = context.dp(48)
                    setPadding(context.dp(12), paddingTop, context.dp(12), paddingBottom)
                    // A destructive spec overrides the default background and text color with the
                    // warning palette.
                    if (spec.destructive) {
                        background = context.statefulRounded(0xFFFBEDE8.toInt(), 0xFFF2D9D0.toInt(), 0, 0, 12, 0xFFA6533F.toInt())
                        setTextColor(0xFFA6533F.toInt())
                    }
                    contentDescription = spec.text
                }
                buttons[which] = button
            }
            panel = ScoreDialogPanel(
                context,
                titleView,
                contents,
                buttons.values.toList().takeIf { it.isNotEmpty() }?.let { ScoreDialogActions(context, it, buttons[DialogInterface.BUTTON_POSITIVE]) }
            )
            setContentView(panel)
        }
    }

    override fun onStart() {
        super.onStart()
        if (windowFit == null) windowFit = ScoreDialogWindowFit(this, panel, Gravity.CENTER)
        windowFit?.start()
    }

    override fun onStop() {
        // The fit is stopped before the superclass stops the dialog.
        windowFit?.stop()
        super.onStop()
    }

    /**
     * Throws NoSuchElementException for a button that was never configured or when called before
     * onCreate has filled the map.
     */
    fun getButton(which: Int): TextView = buttons.getValue(which)

    private data class ButtonSpec(
        val text: CharSequence,
        val listener: DialogInterface.OnClickListener?,
        val destructive: Boolean = false
    )

    companion object {
        // These mirror the DialogInterface values so callers can pass ScoreDialog.BUTTON_* to
        // getButton.
        const val BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE
        const val BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL
        const val BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE
    }
}

/*
 * Helpers that shape score dialog content: wrapping content so it scrolls, and giving lists and
 * their rows a shared flat, rounded look with dp-based sizes.
 */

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
        radius = 12,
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
