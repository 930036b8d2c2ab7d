/*
 * Hosts web pages in a WebView whose settings are all applied once, during construction. Non-HTTP
 * links are handed to other apps through intents, and pop-up windows are caught and loaded back
 * into this view. Network images are held back until each page finishes loading. State is shared
 * between the client callbacks and the override logic: mStartUrl is written in onPageStarted and
 * compared in shouldOverrideUrlLoadingHandle. Subclasses supply extra request headers through
 * getRequestHeaderMap, and onDestroy must be the last call made on the view.
 */
package com.garvatec.answer.core.common.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.UrlUtils

open class CustomWebView : WebView {

    /**
     * Delegates to the three-argument constructor, so every construction path runs setWebSetting.
     */
    constructor(context: Context) : this(context, null, android.R.attr.webViewStyle)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.webViewStyle)

    // the given style attribute is ignored, the default WebView style is always used
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, android.R.attr.webViewStyle) {
        // The view fills its parent, and the settings and both clients are installed before any
        // page can load.
        layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // setWebSetting later replaces this with SCROLLBARS_OUTSIDE_INSET, so the outside-inset
        // style is the one that stays in effect.
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        requestFocus()
        setWebSetting()
    }

    /**
     * Holds the URL passed to the latest onPageStarted; it is null until the first page starts.
     */
    private var mStartUrl: String? = null

    /**
     * Applies all settings and installs both clients last, so no callback fires before the
     * settings are in place.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebSetting() {
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.javaScriptEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.useWideViewPort = true
        // Remote content debugging is turned on only on API 19 and above, and only while Logger is
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Logger.isEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // Any failure from the text size calls is swallowed so the remaining settings still get
        // applied.
        try {
            settings.setTextSize(WebSettings.TextSize.NORMAL)
            settings.textZoom = 100
        } catch (e: Throwable) {
        }

        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        scrollBarStyle = View.SCROLLBARS_OUTSIDE_INSET
        settings.setGeolocationEnabled(true)
        settings.allowFileAccess = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setAppCacheEnabled(true)
        settings.setAppCacheMaxSize(8 * 1024 * 1024L)
        settings.databaseEnabled = true
        settings.setGeolocationDatabasePath(context.filesDir.path)
        // Network images start blocked. On API 19 and above, automatic image loading starts on;
        // below 19 it starts off, and the first onPageFinished turns on both.
        settings.blockNetworkImage = true
        settings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.pluginState = WebSettings.PluginState.ON
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.mediaPlaybackRequiresUserGesture = false
        }
        webChromeClient = ChromeClient()
        webViewClient = PageViewClient()
    }

    /**
     * Set to true by onReceivedError and reset to false by the next onPageStarted.
     */
    private var isInErrorPage = false

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {}

        override fun onReceivedTitle(view: WebView, title: String) {}

        /**
         * The callback is answered exactly once, from whichever dialog path runs, with retain set
         * to false so the choice is not remembered. If the dialog cannot be shown, the request is
         * denied.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback?) {
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            if (callback == null) {
                return
            }
            try {
                AlertDialog.Builder(this@CustomWebView.context)
                        .setMessage("$origin 请求获取您的位置信息")
                        .setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                        .setOnCancelListener { callback.invoke(origin, false, false) }
                        .show()
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("定位权限请求[$origin]失败.", e)
                callback.invoke(origin, false, false)
            }
        }

        /**
         * The new window is only a catcher: any URL it tries to load is loaded in this view with
         * its headers, and the popup never shows content itself; it is destroyed once it has
         * handed its URL on.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val webView = WebView(this@CustomWebView.context)
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    this@CustomWebView.loadUrl(url, this@CustomWebView.getRequestHeaderMap())
                    view.destroy()
                    return true
                }
            }

            // The message object is the transport for the new window. Sending it hands the catcher
            // WebView over, and returning true reports that a window was created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = webView
            resultMsg.sendToTarget()
            return true
        }
    }

    private inner class PageViewClient : WebViewClient() {
        /**
         * A handled URL returns true; otherwise the base class decides. Any exception also returns
         * true, which stops that navigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return try {
                Logger.logError("WebViewClient.shouldOverrideUrlLoading($url)")
                this@CustomWebView.shouldOverrideUrlLoadingHandle(view, url) || super.shouldOverrideUrlLoading(view, url)
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("链接[$url]跳转失败.", e)
                true
            }
        }

        /**
         * Records the start URL and clears the error flag. Images are re-blocked only on API 19
         * and above; below that, the block is lifted while the page loads.
         */
        override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
            mStartUrl = url
            Logger.logError("WebViewClient.onPageStarted($url)")
            isInErrorPage = false
            this@CustomWebView.settings.blockNetworkImage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        }

        /**
         * Lifts the image block and turns on automatic image loading, so deferred images now load.
         */
        override fun onPageFinished(view: WebView, url: String) {
            Logger.logError("WebViewClient.onPageFinished($url)")
            this@CustomWebView.settings.blockNetworkImage = false
            if (!this@CustomWebView.settings.loadsImagesAutomatically) {
                this@CustomWebView.settings.loadsImagesAutomatically = true
            }
        }

        /**
         * Stops the load on any reported error and marks the view as showing an error page.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            this@CustomWebView.stopLoading()
            this@CustomWebView.isInErrorPage = true
        }

        /**
         * Every SSL error cancels the load; if the handler is null, nothing is done.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError) {
            handler?.cancel()
        }
    }

    /**
     * Non-HTTP URLs such as "tel:123" become ACTION_VIEW intents, which are started only if
     * something resolves them. Either way the method returns true, so the WebView never loads
     * them. An HTTP URL equal to mStartUrl is reloaded with the custom headers and returns true;
     * any other URL returns false, so the WebView loads it itself. An exception also returns
     * false.
     */
    fun shouldOverrideUrlLoadingHandle(view: WebView, url: String): Boolean {
        return try {
            when {
                UrlUtils.isNonHttpUrl(url) -> {
                    // schemeUrl
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (UrlUtils.canResolveIntent(context, intent)) {
                        try {
                            // The context may not be an Activity, and starting from a non-Activity
                            // context needs NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        } catch (e: Throwable) {
                            Logger.logErrorWithThrowable("启动DeepLink[$url]跳转异常.", e)
                        }
                    }
                    true
                }

                else -> {
                    mStartUrl.run {
                        if (!mStartUrl.isNullOrBlank() && mStartUrl == url) {
                            // onPageStarted() 开始发起的url
                            loadUrl(url, getRequestHeaderMap())
                            true
                        } else {
                            false
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Logger.logErrorWithThrowable("WebView跳转[$url]失败.", e)
            false
        }
    }

    fun loadAssetUrl(fileName: String) {
        loadUrl("file:///android_asset/$fileName")
    }

    fun loadSDUrl(url: String) {
        loadUrl("content://$url")
    }

    fun loadNetworkUrl(url: String) {
        loadUrl(url, getRequestHeaderMap())
    }

    /**
     * The string is loaded as UTF-8 HTML with "about:blank" as its base URL, so relative links
     * have no real origin.
     */
    fun loadData(data: String) {
        loadDataWithBaseURL("about:blank", data, "text/html", "utf-8", null)
    }

    /**
     * Override point for extra headers. The default null adds none. It is read by loadNetworkUrl,
     * the popup catcher and the same-URL reload.
     */
    open fun getRequestHeaderMap(): MutableMap<String, String>? = null

    /**
     * Returns true when the webView content has srcolled to bottom.
     */
    fun isScrollBottom(): Boolean {
        // some detail in here, the contentHeight get from WebView should alway multiply screen density
        return contentHeight * scale - (height + scrollY) <= 5
    }

    /**
     * Removes only session cookies; persistent cookies remain. Exceptions are ignored.
     */
    @Suppress("DEPRECATION")
    fun clearCookie() {
        try {
            CookieSyncManager.createInstance(context)
            CookieSyncManager.getInstance().startSync()
            CookieManager.getInstance().removeSessionCookie()
        } catch (e: Exception) {
        }

    }

    /**
     * Tears the view down in order: stop loading, blank the page, pause, free caches and children,
     * then detach from the parent before destroying. The finally block calls destroy whether or
     * not an earlier step threw, and the view must not be used afterwards.
     */
    fun onDestroy() {
        try {
            stopLoading()
            loadUrl("about:blank")
            onPause()
            destroyDrawingCache()
            clearAnimation()
            clearDisappearingChildren()
            removeAllViews()
            freeMemory()
            if (parent != null) {
                (parent as ViewGroup).removeView(this)
            }
            destroy()
        } catch (e: Throwable) {
            Logger.printThrowable(e)
        } finally {
            destroy()
        }
    }
}
