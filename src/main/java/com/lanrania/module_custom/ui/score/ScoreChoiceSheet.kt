/*
 * Shows a bottom-anchored sheet of string choices, marks the row at selectedIndex and reports the
 * tapped index through apply. The text, button, vertical and dp helpers come from ScoreUi through
 * with. The list, header and close button are assembled into a ScoreDialogPanel, and
 * ScoreDialogWindowFit manages its window from show until dismiss.
 */
package com.lanrania.module_custom.ui.score

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.lanrania.module_custom.R

object ScoreChoiceSheet {
    fun show(
        activity: Activity,
        title: String,
        values: List<String>,
        selectedIndex: Int = -1,
        apply: (Int) -> Unit
    ) {
        with(ScoreUi) {
            val dialog = Dialog(activity, R.style.ScoreFlatDialog)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val list = ListView(activity)
            list.styleScoreDialogList()
            list.adapter = object : BaseAdapter() {
                override fun getCount(): Int = values.size
                override fun getItem(position: Int): String = values[position]
                override fun getItemId(position: Int): Long = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A TextView handed back by the ListView is reused, so styling runs only when
                    // a row is created. Text, selected state and colour are reset on every call,
                    // or a recycled row could keep a stale checkmark.
                    val row = (convertView as? TextView) ?: activity.text(
                        "", 14f, Color.rgb(37, 32, 25)
                    ).also {
                        it.styleScoreDialogRow()
                        it.gravity = Gravity.CENTER_VERTICAL
                    }
                    // The default selectedIndex of -1 matches no position, so no row is marked.
                    val selected = position == selectedIndex
                    row.text = values[position] + if (selected) "  ✓" else ""
                    row.isSelected = selected
                    row.setTextColor(if (selected) Color.rgb(139, 99, 40) else Color.rgb(37, 32, 25))
                    row.contentDescription = values[position] + if (selected) "，当前选择" else ""
                    return row
                }
            }
            // Dismissing first means the sheet is already closed when apply receives the tapped
            // position.
            list.setOnItemClickListener { _, _, index, _ ->
                dialog.dismiss()
                apply(index)
            }

            val cancel = activity.button("关闭") { dialog.dismiss() }
            val header = activity.vertical(0, 0)
            header.addView(activity.text(title, 20f, Color.rgb(37, 32, 25), true))
            header.addView(
                activity.text(
                    "${values.size} 个选项 · 点选后应用",
                    12f,
                    Color.rgb(120, 111, 99)
                ).apply { setPadding(0, activity.dp(6), 0, 0) }
            )
            val panel = ScoreDialogPanel(
                context = activity,
                title = header,
                bodies = listOf(list),
                footer = ScoreDialogActions(activity, listOf(cancel), null)
            )
            val fit = ScoreDialogWindowFit(dialog, panel, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            dialog.setContentView(panel)
            // Fitting starts only after the window is shown. It stops on every dismissal, whether
            // a row or the close button caused it.
            dialog.setOnShowListener { fit.start() }
            dialog.setOnDismissListener { fit.stop() }
            dialog.show()
        }
    }
}
