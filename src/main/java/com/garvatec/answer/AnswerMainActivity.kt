/*
 * Sets up a full-screen activity that shows a splash layout with a count-down over a web view,
 * then loads a URL built from DomainChecker's base URL plus channel, version, package and the
 * incoming link's info parameter. AnswerManager is set idle while the splash shows and not idle
 * once the count-down finishes. The web view is attached to AnswerManager before loading and
 * detached in onDestroy. The back key walks the web history first. An upgrade check runs unless
 * the launching link carries idle=1, and DomainChecker.updateDomain runs on every creation.
 */
package com.garvatec.answer

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import com.garvatec.answer.core.AnswerManager
import com.garvatec.answer.core.domain.DomainChecker
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.ScreenScaler
import com.garvatec.answer.core.comm.util.SoftKeyboardResizer
import com.garvatec.answer.core.comm.util.StringTrimmer
import com.garvatec.answer.core.comm.util.SystemHelper
import com.garvatec.answer.core.comm.view.CountDownView
import com.garvatec.answer.core.common.view.AnswerWebView
import com.garvatec.answer.core.upgrade.UpgradeMgr
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AnswerMainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature above must be called before setContentView, or Android throws. The
        // soft-input flags keep the keyboard hidden at start and let the window resize when the
        // keyboard opens.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // 内容
        setContentView(R.layout.answer_main_layout)

        // A failure here is only logged, so the screen still opens without keyboard resizing.
        try {
            SoftKeyboardResizer.install(this)
        } catch (ee: Throwable) {
            Logger.printThrowable(ee)
        }

        // Logs the first child of the content view and the info parameter, or NULL when the
        // activity was started without data.
        Logger.logError("AnswerMainActivity[${(findViewById(android.R.id.content) as? ViewGroup)?.getChildAt(0)}].data: "
                + "${intent.data}, info:${if (intent.data != null) intent.data!!.getQueryParameter("info") else "NULL"}")

        // 拼接URL
        var urlQueryStr: String = ""
        // This stays true unless the link has idle=1. A missing idle parameter makes parseInt
        // throw NumberFormatException, which is caught, so idle stays true; idle=0 or idle=2 also
        // leaves it true.
        var idle = true
        val uri = intent.data
        // If the link has no info parameter, the string template still produces "info=null", so
        // that text is sent to the page.
        if (uri != null) {
            // URL Query Str
            urlQueryStr = "info=${uri.getQueryParameter("info")}"
            // Idle
            try {
                idle = Integer.parseInt(uri.getQueryParameter("idle")) != 1
            } catch (ee: Throwable) {
                Logger.printThrowable(ee)
            }
        }
        // Without intent data the query string stays empty, and buildUrl then adds only channel,
        // version and package.
        val url = buildUrl(applicationContext, urlQueryStr)

        // Start Web
        AnswerManager.setIdle(true)
        // The local idle flag does not reach AnswerManager; the manager is set idle here for the
        // splash period whatever the link says.
        val webView = findViewById(R.id.answer_webview_id) as AnswerWebView
        AnswerManager.attachWebView(webView)

        // Count Down
        (findViewById(R.id.count_down_textview) as CountDownView).ringColor = Color.parseColor("#F75000")
        (findViewById(R.id.count_down_textview) as CountDownView).ringWidth = ScreenScaler.scale(applicationContext, 4).toFloat()
        (findViewById(R.id.count_down_textview) as CountDownView).ringProgressTextSize = ScreenScaler.scale(applicationContext, 30)
        (findViewById(R.id.count_down_textview) as CountDownView).progressTextColor = Color.parseColor("#000000")
        (findViewById(R.id.count_down_textview) as CountDownView).countDownTime = 3
        (findViewById(R.id.count_down_textview) as CountDownView).countDownListener = object : CountDownView.CountDownListener {
            // The listener may not be called on the main thread, so the view change and the idle
            // switch are posted through doAsync and uiThread.
            override fun onFinish() {
                doAsync {
                    uiThread {
                        (findViewById(R.id.splash_layout) as RelativeLayout).visibility = View.GONE
                        AnswerManager.setIdle(false)
                    }
                }
            }
        }
        (findViewById(R.id.count_down_textview) as CountDownView).startCountDown()

        // Web Load
        (findViewById(R.id.answer_webview_id) as AnswerWebView).loadNetworkUrl(url)


        // 检查更新
        if (idle) {
            // Only the idle flag read from the launching link gates the upgrade check.
            UpgradeMgr.checkUpgrade(this)
        }
        // 优先加载最新的域名
        DomainChecker.updateDomain(applicationContext)
    }

    /**
     * Example: with base "B" and no "?" in it, the result is
     * "B?channelId=XS_YYB&versionCode=12&pkg=<package>&info=abc". If "B" already holds "?", "&" is
     * used instead. If any step throws, the URL built so far is still logged and returned.
     */
    private fun buildUrl(context: Context, urlQueryStr: String?): String {
        val realUrl = StringBuilder(DomainChecker.buildUrl(""))
        try {
            if (realUrl.lastIndexOf("?") >= 0) {
                realUrl.append("&")
            } else {
                realUrl.append("?")
            }
            realUrl.append("channelId=").append("XS_YYB")
            val info = SystemHelper.getPackageInfo(context, context.packageName)
            // If getPackageInfo returns null, the text "null" is appended as the version code.
            realUrl.append("&").append("versionCode=").append(info?.versionCode)
            realUrl.append("&").append("pkg=").append(context.packageName)
            if (urlQueryStr != null && urlQueryStr.isNotBlank()) {
                realUrl.append("&").append(urlQueryStr)
            }

        } catch (ee: Throwable) {
            Logger.printThrowable(ee)
        }
        Logger.logDebug("通过链接[$realUrl]浏览主页.")
        return StringTrimmer.trim(realUrl)
    }

    /**
     * When the web view has history, back goes to the previous page and the key is consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((findViewById(R.id.answer_webview_id) as AnswerWebView).canGoBack()) {
                (findViewById(R.id.answer_webview_id) as AnswerWebView).goBack()
                return true
            } else {
                // When the history is empty, this runs onBackPressed and consumes the key, so
                // super does not handle back a second time on key up.
                onBackPressed()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The web view is let go of and destroyed here so it does not outlive the activity.
        super.onDestroy()
        // The web view is detached from AnswerManager before its own onDestroy, so the manager no
        // longer refers to a destroyed view.
        AnswerManager.detachWebView(findViewById(R.id.answer_webview_id) as AnswerWebView)
        (findViewById(R.id.answer_webview_id) as AnswerWebView).onDestroy()
    }

}
