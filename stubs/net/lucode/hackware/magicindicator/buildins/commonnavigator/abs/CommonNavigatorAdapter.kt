/*
 * Stand-in for the MagicIndicator library (see MagicIndicator.kt): the adapter a CommonNavigator
 * asks for its tab count and tab views.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

import android.content.Context
import net.lucode.hackware.magicindicator.IPagerTitleView

abstract class CommonNavigatorAdapter {
    abstract fun getCount(): Int

    abstract fun getTitleView(context: Context, index: Int): IPagerTitleView
}
