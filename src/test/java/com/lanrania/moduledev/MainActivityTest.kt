/*
 * Drives MainActivity under Robolectric to check its home screen: which tab labels it shows and
 * which page each tab opens, where the tab bar ends relative to a bottom system-bar inset, and the
 * two-press back exit. Each test builds a fresh activity and calls settle() so that posted work is
 * done. The page shown is read through page(), which asks the pager's adapter for the item at
 * currentItem.
 */
package com.lanrania.moduledev

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lanrania.module_custom.R
import com.lanrania.module_host.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    /**
     * Casts what the adapter returns for the current position to a Fragment and takes its view.
     * requireView throws when that fragment has no view yet, so callers settle before asking.
     */
    private fun page(activity: MainActivity) = activity.binding.viewPager.let { pager ->
        (pager.adapter!!.instantiateItem(pager, pager.currentItem) as androidx.fragment.app.Fragment).requireView()
    }

    @Test
    fun startsOnWorksAndEachTabShowsItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Labels are read in layout order, so this also ties the tab order to pager positions 0, 1
        // and 2.
        assertEquals(listOf("作品", "模板", "我的"), texts(activity.binding.magicIndicator))
        assertEquals(0, activity.binding.viewPager.currentItem)

        click(activity.binding.magicIndicator, "模板")
        assertEquals(1, activity.binding.viewPager.currentItem)
        assertNotNull(findText(page(activity), "模板与导入"))

        click(activity.binding.magicIndicator, "我的")
        assertEquals(2, activity.binding.viewPager.currentItem)
        assertNotNull(findText(page(activity), "用户评价"))
        assertNotNull(findText(page(activity), "未开通会员"))
    }

    @Test
    fun onAPhoneTheTabBarEndsAboveTheNavigationBar() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        // Gives the decor view a 72 px top inset and a 144 px bottom system-bar inset, as a phone
        // with a status bar and a navigation bar would report.
        ViewCompat.dispatchApplyWindowInsets(decor, WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 144)).build())
        settle()
        val tabs = activity.binding.magicIndicator
        val at = IntArray(2).also(tabs::getLocationInWindow)
        // The tab bar's bottom edge, in window coordinates, must stay out of the 144 px bottom
        // inset. On failure, the message shows that edge and the decor height.
        assertTrue("${at[1] + tabs.height} of ${decor.height}", at[1] + tabs.height <= decor.height - 144)
        // The first page's score_primary_shell must add no bottom padding of its own once the tab
        // bar sits above the inset.
        assertEquals(0, page(activity).findViewById<View>(R.id.score_primary_shell)!!.paddingBottom)
        click(tabs, "模板")
        assertEquals(1, activity.binding.viewPager.currentItem)
    }

    @Test
    fun firstBackShowsTheToastAndSecondFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first press must only show the toast, whose text is read from its view. The second
        // press must finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(listOf("再按一次退出应用"), texts(ShadowToast.getLatestToast().view!!))
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
