/*
 * Stand-in for the MagicIndicator library (see MagicIndicator.kt): a row of the adapter's tab
 * views, sharing the width equally in adjust mode, with the selected one marked.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import net.lucode.hackware.magicindicator.IPagerTitleView
import net.lucode.hackware.magicindicator.asView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter

class CommonNavigator(context: Context) : FrameLayout(context) {
    var adapter: CommonNavigatorAdapter? = null
    var isAdjustMode = false
    private val titles = mutableListOf<IPagerTitleView>()
    private var selected = 0

    /**
     * Unlike the library's navigator, this one draws no indicator and ignores pager scrolling; it
     * only rebuilds the title row and marks the selection.
     */
    fun notifyDataSetChanged() {
        removeAllViews()
        titles.clear()
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val adapter = adapter ?: return
        for (index in 0 until adapter.getCount()) {
            val title = adapter.getTitleView(context, index)
            titles += title
            val params = if (isAdjustMode) LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            row.addView(title.asView(), params)
        }
        if (isAdjustMode) addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        else addView(HorizontalScrollView(context).apply { addView(row) })
        onPageSelected(selected)
    }

    fun onPageSelected(position: Int) {
        selected = position
        titles.forEachIndexed { index, title ->
            if (index == position) title.onSelected(index, titles.size) else title.onDeselected(index, titles.size)
        }
    }
}
