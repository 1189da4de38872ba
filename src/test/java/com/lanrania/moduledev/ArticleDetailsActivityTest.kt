package com.lanrania.moduledev

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.fragment.app.FragmentActivity
import com.lanrania.lib_base.view.ArticleProgressWebView
import com.lanrania.lib_base.view.ProgressView
import com.lanrania.module_custom.ui.activity.ArticleDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ArticleDetailsActivityTest : AppTest() {
    private fun open(): ArticleDetailsActivity {
        val caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ArticleDetailsActivity.start(caller, """{"title":"如何读简谱","url":"https://example.org/a"}""")
        val intent = shadowOf(caller).nextStartedActivity
        return Robolectric.buildActivity(ArticleDetailsActivity::class.java, intent).setup().get()
    }

    @Test
    fun opensTheItemAndTheBackIconFinishes() {
        val activity = open()
        assertEquals("如何读简谱", activity.binding.tvTitle.text.toString())
        assertEquals("https://example.org/a", shadowOf(activity.binding.webView).lastLoadedUrl)
        activity.binding.ivBack.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun progressBarFollowsTheChromeClientAndHidesAtHundred() {
        val webView = open().binding.webView
        val bar = (0 until webView.childCount).map(webView::getChildAt).filterIsInstance<ProgressView>().single()
        val chrome = shadowOf(webView).webChromeClient
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun linksGoToTheBrowserChooserAndDataIsWrittenWhenThePageFinishes() {
        val activity = open()
        val webView = activity.binding.webView
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/b"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Uri.parse("https://example.org/b"), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)

        webView.setData("agreed")
        client.onPageFinished(webView, "https://example.org/a")
        assertEquals("window.localStorage.setItem('privacyKey',\"agreed\");", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun aFileInputHandsItsCallbackToTheListener() {
        val webView = open().binding.webView
        var received: ValueCallback<Array<Uri>>? = null
        webView.setWebViewListener(object : ArticleProgressWebView.WebViewListener {
            override fun openFile(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams?) {
                received = filePathCallback
            }
        })
        val callback = ValueCallback<Array<Uri>> { }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
        assertSame(callback, received)
    }
}
