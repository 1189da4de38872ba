/*
 * Shows an article page in a WebView with a thin progress bar added as a child view, and changes
 * the loaded page with injected scripts. init builds the bar and installs two client classes. The
 * chrome client moves the bar forward, hides it, and passes file choosing to the WebViewListener.
 * The view client sends string-based URL navigations to an external browser chooser. When each
 * page finishes, scripts hide page elements, and the string from setData is written to the page's
 * localStorage, so setData must run before the page finishes loading.
 */
package com.lanrania.lib_base.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.blankj.utilcode.util.LogUtils

import org.json.JSONObject

class ArticleProgressWebView : WebView {
    /**
     * Child progress bar 4dp tall; once progress first reaches 100 it is set GONE and this class
     * never shows it again.
     */
    private var progressView: ProgressView? = null
    private var webViewListener: WebViewListener? = null
    /**
     * Set in every constructor before init runs, because init and the settings code dereference it
     * with !!.
     */
    private var context: Context? = null
    /**
     * Written to localStorage under 'privacyKey' after each page finish; the empty default means
     * nothing is written.
     */
    private var data: String = ""

    constructor(context: Context) : super(context) {
        this.context = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
        init()
    }

    fun setWebViewListener(webViewListener: WebViewListener?) {
        this.webViewListener = webViewListener
    }

    private fun init() {
        progressView = ProgressView(context)
        // Height is 4dp converted to pixels by dp2px, e.g. density 2.75 gives 4*2.75+0.5=11.5,
        // truncated to 11 px.
        progressView!!.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp2px(context!!, 4f)
            )
        )
        progressView!!.setColor(Color.parseColor("#FF9C42"))
        // Starting at 10 shows a partial bar before the first onProgressChanged call arrives.
        progressView!!.setProgress(10)
        addView(progressView)
        initWebSettings()
        // Both clients are inner classes, so they read this instance's progressView, data and
        // webViewListener.
        webChromeClient = MyWebChromeClient()
        webViewClient = MyWebViewClient()
    }

    private fun initWebSettings() {
        val webSettings = this.settings
        isHorizontalScrollBarEnabled = false
        // Returning false leaves every touch to the WebView's own handling, such as scrolling and
        // link taps.
        setOnTouchListener { _, _ -> false }
        webSettings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes each load go to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webSettings.domStorageEnabled = true
        webSettings.blockNetworkImage = false
        // getDir creates the cache directory if it does not exist yet
        context!!.applicationContext.getDir("cache", Context.MODE_PRIVATE).path
        webSettings.databaseEnabled = true
        webSettings.databasePath =
            context!!.applicationContext.getDir("db", Context.MODE_PRIVATE).path
    }

    fun setData(data: String) {
        this.data = data
    }

    private inner class MyWebChromeClient() : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Hiding at 100 is permanent here, so later loads in the same view show no bar.
            if (newProgress == 100) {
                progressView!!.setVisibility(GONE)
            } else {
                progressView!!.setProgress(newProgress)
            }
            //隐藏列表头部的header
            view.loadUrl("javascript:function setTop(){document.querySelector('." + "weui-flex__item" + "').style.display=\"none\";}setTop();")
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning true tells WebView that the listener will call filePathCallback; without a
            // listener, false leaves the request to WebView's default handling.
            if (webViewListener != null) {
                webViewListener!!.openFile(filePathCallback, fileChooserParams)
            }
            return webViewListener != null
        }
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Every URL that reaches this overload opens in an external app, and returning true stops
         * the WebView from loading it.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            openBrowser(context!!, url)
            return true
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // WebViewClient's default for the request overload forwards to the String overload
            // above, so request-based navigations also go to openBrowser.
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun onPageFinished(view: WebView, url: String) {
            //隐藏列表头部的header
            view.loadUrl("javascript:function setTop(){document.querySelector('." + "weui-flex__item" + "').style.display=\"none\";}setTop();")
            loadJs(view)
            // Skipped when setData was never called or was given an empty string.
            if (!TextUtils.isEmpty(data)) {
                // quoted as a JS string literal so the value cannot break out of the script
                val js = "window.localStorage.setItem('privacyKey'," + JSONObject.quote(data) + ");"
                // A null callback means the script's result is discarded.
                view.evaluateJavascript(js, null)
            }
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
        }
    }

    /**
     * Any exception from parsing the URL or starting the chooser is only logged, so callers never
     * see a failure.
     */
    fun openBrowser(context: Context, url: String?) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            // Wrapping the intent in a chooser lists every app that handles ACTION_VIEW for this
            // URI instead of opening a default app.
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"))
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
    }

    /**
     * The host implements this to show a picker for file inputs, and receives WebView's callback
     * to deliver the result.
     */
    interface WebViewListener {
        fun openFile(
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams?
        )
    }

    private fun dp2px(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 4dp at
        // density 1.4 gives 5.6+0.5=6.1, which becomes 6.
        return (dp * scale + 0.5f).toInt()
    }

    private fun loadJs(webView: WebView) {
        // Removes the article end marker, hides the bottom bar, and then watches body's direct
        // children; each add or remove removes the first element with class jump-weixin-dialog,
        // and subtree false ignores deeper changes.
        webView.evaluateJavascript(
            "(function() {\n" +
                    "    document.getElementById('js_content_end')?.remove();\n" +
                    "    document.getElementById('js_article_bottom_bar').style.display = 'none';\n" +
                    "    const targetNode = document.body;\n" +
                    "    const observer = new MutationObserver(function(mutationsList, observer) {\n" +
                    "        for(let mutation of mutationsList) {\n" +
                    "            if (mutation.type === 'childList') {\n" +
                    "                console.log('A child node has been added or removed.');\n" +
                    "                document.getElementsByClassName('jump-weixin-dialog')[0].remove();\n" +
                    "            }\n" +
                    "            else if (mutation.type === 'attributes') {\n" +
                    "                console.log('The ' + mutation.attributeName + ' attribute was modified.');\n" +
                    "            }\n" +
                    "        }\n" +
                    "    });\n" +
                    "    const config = { attributes: false, childList: true, subtree: false };\n" +
                    "    observer.observe(targetNode, config);\n" +
                    "})();", null)
    }

}
