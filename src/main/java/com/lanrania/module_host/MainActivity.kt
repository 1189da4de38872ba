/*
 * Runs the app's main screen: a ViewPager with three fragments, driven by a MagicIndicator tab
 * bar. The status bar style is recomputed whenever the page changes and on every resume. initView
 * wires up back-press handling, a black navigation bar and the tab and pager pairing. initData
 * reports an open action and sets AdControlManager.homeActivityExist. Each onResume requests a
 * half-screen interstitial and a banner ad in adFrameLayout, passing the VIP check result, and
 * onDestroy removes the battery listener.
 */
package com.lanrania.module_host

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.activity.addCallback
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ToastUtils
import com.lanrania.lib_base.activity.BaseActivity
import com.lanrania.lib_base.upload.GuiYinUploadUtils
import com.lanrania.lib_base.utils.AppConstantUtils
import com.lanrania.lib_base.utils.AppExit
import com.lanrania.lib_base.utils.EdgeToEdgeUtils
import com.lanrania.lib_base.utils.StatusBarUtils
import com.lanrania.module_ad_switch_manager.AdShowHelper
import com.lanrania.module_ad_switch_manager.control.AdControlManager
import com.lanrania.module_ad_switch_manager.control.utils.UserDeviceUtils
import com.lanrania.module_custom.ui.HomeFragment
import com.lanrania.module_custom.ui.TemplateFragment
import com.lanrania.module_host.adapter.DefaultViewPagerAdapter
import com.lanrania.module_host.adapter.MainTabAdapter
import com.lanrania.module_host.databinding.ActivityMainBinding
import com.lanrania.module_host.entity.TabInfoEntity
import com.rz.lib_user.UserInfoManger
import com.rz.lib_user.ui.MineFragment
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

class MainActivity : BaseActivity<ActivityMainBinding>() {

    override fun createViewBinding() = ActivityMainBinding.inflate(layoutInflater)

    override fun applySystemBarInsets(root: View) {
        EdgeToEdgeUtils.applySystemBarInsets(this, root, false, false)
    }

    override fun initView() {
        // Back presses are routed to AppExit.onBackPressed with a lambda that shows the
        // press-again toast; that helper decides whether the activity actually exits.
        onBackPressedDispatcher.addCallback(this) {
            AppExit.onBackPressed(this@MainActivity, {
                ToastUtils.showShort(getString(com.mingzhi.lib_base.R.string.base_app_exit_one_more_press))
            })
        }
        window.navigationBarColor = Color.BLACK
        // The navigation bar is forced to black, so light-appearance navigation icons are turned
        // off to keep them visible against it.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
            false
        // Runs before the pager has an adapter, so currentItem is 0 and isDarkPage is false here.
        updateStatusBar()
        initNavAdapter(binding)
    }

    override fun initData() {
        GuiYinUploadUtils.openAction(this, application)
        AdControlManager.homeActivityExist = true
    }

    /**
     * 初始化底部栏
     */
    private fun initNavAdapter(binding: ActivityMainBinding) {
        // Fragment order must match TabInfoEntity.getData(), because tab i selects page i; index 2
        // is the page updateStatusBar treats specially.
        val fragmentList = mutableListOf<Fragment>()
        fragmentList.add(HomeFragment())
        fragmentList.add(TemplateFragment())
        fragmentList.add(MineFragment())
        val customNavigatorAdapter = MainTabAdapter(this, binding.viewPager, TabInfoEntity.getData())
        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = customNavigatorAdapter
        commonNavigator.isAdjustMode = true
        binding.magicIndicator.navigator = commonNavigator
        val defaultViewPagerAdapter = DefaultViewPagerAdapter(supportFragmentManager, fragmentList, 1)
        binding.viewPager.adapter = defaultViewPagerAdapter
        // With 3 pages, a limit of 3 covers both neighbours of any page, so no fragment is torn
        // down when switching tabs.
        binding.viewPager.offscreenPageLimit = fragmentList.size
        // Forwards pager scroll and selection events to the indicator; tab clicks reach the pager
        // through MainTabAdapter, which was given binding.viewPager.
        ViewPagerHelper.bind(binding.magicIndicator, binding.viewPager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateStatusBar()
            }
        })
        // Selecting page 0 while already on page 0 may not trigger onPageSelected, so the initial
        // style comes from the call in initView.
        binding.viewPager.setCurrentItem(0, false)
    }

    /** 按当前 Tab 与深色模式切换状态栏样式：第三个 Tab 且为深色模式时区分处理 */
    private fun updateStatusBar() {
        // For example, on page 2 with dark mode on, immersive receives false; on any other page or
        // in light mode, it receives true.
        val isDarkPage =
            binding.viewPager.currentItem == 2 && AppConstantUtils.isDark()
        StatusBarUtils.immersive(this, !isDarkPage)
    }

    override fun onResume() {
        /**首页插屏广告**/
        AdShowHelper.loadHalfInteractionAd(
            this,
            UserInfoManger.checkVip(),
            "home_half_interaction"
        )
        // The banner is rendered into adFrameLayout, and both ad calls run before super.onResume
        // on every resume, not just the first.
        AdShowHelper.loadBannerAd(
            this,
            "home_banner_page",
            UserInfoManger.checkVip(),
            binding.adFrameLayout
        )
        super.onResume()
        // Reapplied on each resume so the bar again matches the current tab and dark mode state.
        updateStatusBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        UserDeviceUtils.unRegisterBatteryChangeListener()
    }

    companion object {
        /**
         * Takes an Activity rather than any Context, so startActivity needs no new-task flag.
         */
        fun start(context: Activity) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

}
