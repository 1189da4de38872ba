/*
 * Shows one article: start() puts the item's JSON under the "json" extra and launches this screen.
 * initView() then sets a dark-font status bar, makes the back button call finish(), parses the
 * extra into an ArticleEntityItem with Gson, shows its title and loads its url in the WebView.
 */
package com.lanrania.module_custom.ui.activity

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.GsonUtils
import com.gyf.immersionbar.ImmersionBar
import com.lanrania.lib_base.activity.BaseActivity
import com.lanrania.module_custom.databinding.ActivityArticleDetailsLayoutBinding
import com.lanrania.module_custom.entity.ArticleEntityItem

class ArticleDetailsActivity : BaseActivity<ActivityArticleDetailsLayoutBinding>() {
    companion object{
        fun start(activity: FragmentActivity,json :String){
            val intent :Intent = Intent(activity,ArticleDetailsActivity::class.java)

        intent.putExtra("json",json)
            activity.startActivity(intent)
        }
    }
    override fun createViewBinding(): ActivityArticleDetailsLayoutBinding = ActivityArticleDetailsLayoutBinding.inflate(layoutInflater)

    override fun initView() {
        val immersionBar = ImmersionBar.with(this, false)
        immersionBar.statusBarDarkFont(true)
        immersionBar.init()
        binding.ivBack.setOnClickListener {
            finish()
        }

        // The JSON that start() callers pass must parse into ArticleEntityItem.
        val entity : ArticleEntityItem = GsonUtils.fromJson(intent.getStringExtra("json"), ArticleEntityItem :: class.java)

        binding.tvTitle.text = entity.title
        binding.webView.loadUrl(entity.url)
    }

    override fun initData() {
    }
}
