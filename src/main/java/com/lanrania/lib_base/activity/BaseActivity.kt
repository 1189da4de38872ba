/*
 * Base of the app's view-binding screens. onCreate makes the binding through createViewBinding,
 * sets its root as the content, lets applySystemBarInsets pad the root, then runs initView and
 * initData in that order.
 */
package com.lanrania.lib_base.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.lanrania.lib_base.utils.EdgeToEdgeUtils

abstract class BaseActivity<VB : ViewBinding> : FragmentActivity() {

    lateinit var binding: VB
        private set

    abstract fun createViewBinding(): VB

    abstract fun initView()

    abstract fun initData()

    /** By default the content keeps clear of both the status bar and the navigation bar. */
    open fun applySystemBarInsets(root: View) {
        EdgeToEdgeUtils.applySystemBarInsets(this, root, true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = createViewBinding()
        setContentView(binding.root)
        applySystemBarInsets(binding.root)
        initView()
        initData()
    }
}
