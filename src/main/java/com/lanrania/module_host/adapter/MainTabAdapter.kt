/*
 * The bottom tabs: each shows its icon over its name, the selected icon and the accent colour when
 * its page is current, and a tap selects its page in viewPager.
 */
package com.lanrania.module_host.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanrania.module_host.entity.TabInfoEntity
import net.lucode.hackware.magicindicator.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter

class MainTabAdapter(
    private val context: Context,
    private val viewPager: ViewPager,
    private val tabs: List<TabInfoEntity>,
) : CommonNavigatorAdapter() {

    override fun getCount(): Int = tabs.size

    override fun getTitleView(context: Context, index: Int): IPagerTitleView = TabView(context, tabs[index]).apply {
        setOnClickListener { viewPager.currentItem = index }
    }

    private class TabView(context: Context, private val tab: TabInfoEntity) : LinearLayout(context), IPagerTitleView {
        private val icon = ImageView(context)
        private val name = TextView(context)

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
            addView(icon, LayoutParams(size, size))
            addView(name, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            name.gravity = Gravity.CENTER
            name.text = tab.name
            name.textSize = 11f
            onDeselected(0, 0)
        }

        override fun onSelected(index: Int, totalCount: Int) {
            icon.setImageResource(tab.selIcon)
            name.setTextColor(0xFF8B6328.toInt())
        }

        override fun onDeselected(index: Int, totalCount: Int) {
            icon.setImageResource(tab.unSelIcon)
            name.setTextColor(0xFF786F63.toInt())
        }
    }
}
