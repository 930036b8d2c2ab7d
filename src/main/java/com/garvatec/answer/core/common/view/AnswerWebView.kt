/*
 * Hosts web pages that talk to the app in both directions. The page calls methods on a JsBridge
 * object registered under the name kxidt, and the app answers by running named JavaScript
 * functions in the page. Bridge methods parse JSON strings from the page, check the required
 * fields and hand the work to AnswerManager; failures go back to the page through error with a
 * numeric code. Each outgoing call escapes its string argument with escapeJs before placing it
 * inside single quotes. The header map starts with a Referer entry, the page can extend it through
 * webHeaderInfo, and getRequestHeaderMap hands out that same map.
 */
package com.garvatec.answer.core.common.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import com.garvatec.answer.core.AnswerManager
import com.garvatec.answer.core.domain.DomainChecker
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.StringTrimmer
import com.garvatec.answer.core.comm.util.SystemHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class AnswerWebView : CustomWebView {

    /**
     * Both shorter constructors fall back to the platform webViewStyle attribute, so views built
     * in code and views inflated from XML end up in the same full constructor.
     */
    constructor(context: Context) : this(context, null, android.R.attr.webViewStyle)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.webViewStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The page sees this object as window.kxidt, and it can call only the methods marked
        // @JavascriptInterface.
        addJavascriptInterface(javaScriptObject, "kxidt")
        mHeaderInfoMap = HashMap()
        // Seeds the map so a Referer header exists before the page sends any headers of its own; a
        // Referer key sent later through webHeaderInfo replaces it.
        mHeaderInfoMap!!["Referer"] = DomainChecker.buildUrl("")
    }

    /**
     * This is declared after the constructors but is initialized before their bodies run, because
     * Kotlin runs property initializers right after the super call.
     */
    private val javaScriptObject: JsBridge = JsBridge()

    /**
     * The map is nullable and can be reassigned; webHeaderInfo recreates it if it is ever null.
     */
    private var mHeaderInfoMap: MutableMap<String, String>? = null

    /**
     * Returns the same map instance, not a copy, so keys that webHeaderInfo adds later are visible
     * to the next reader.
     */
    override fun getRequestHeaderMap(): MutableMap<String, String>? = mHeaderInfoMap

    // 转义后可安全放入JS单引号字符串
    private fun escapeJs(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")

    // JS回调授权
    fun authSuccess(code: String) {
        Logger.logError("调用JS授权成功方法")
        // evaluateJavascript exists only from API 19 (KITKAT), so older systems run the call by
        // loading a javascript: URL instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:authSucc('${escapeJs(code)}')")
        } else {
            // These callbacks are also invoked from JsBridge methods, which run off the main
            // thread, so the script is posted to the UI thread through uiThread; the result of the
            // JS call is ignored.
            doAsync {
                uiThread {
                    evaluateJavascript("javascript:authSucc('${escapeJs(code)}')") {
                        // do nothing
                    }
                }
            }
        }
    }

    // JS回调分享
    fun shareSucc(shareInfo: String) {
        // The dispatch is the same as in authSuccess; escaping keeps a quote inside shareInfo from
        // ending the JS string literal early.
        Logger.logError("调用JS分享成功方法: $shareInfo")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:appShareSucc('${escapeJs(shareInfo)}')")
        } else {
            doAsync {
                uiThread {
                    evaluateJavascript("javascript:appShareSucc('${escapeJs(shareInfo)}')") {
                        // do nothing
                    }
                }
            }
        }
    }

    // JS回调是否为空闲状态
    fun isIdleState(data: String) {
        Logger.logError("调用JS是否为空闲状态方法: $data")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:isIdleState('${escapeJs(data)}')")
        } else {
            doAsync {
                uiThread {
                    evaluateJavascript("javascript:isIdleState('${escapeJs(data)}')") {
                        // do nothing
                    }
                }
            }
        }
    }

    // JS回调客户端信息
    fun retClientInfo(clientInfo: String) {
        // JsBridge.getClientInfo calls this only when the device info is not blank.
        Logger.logError("调用JS响应客户端信息方法: $clientInfo")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:retClientInfo('${escapeJs(clientInfo)}')")
        } else {
            doAsync {
                uiThread {
                    evaluateJavascript("javascript:retClientInfo('${escapeJs(clientInfo)}')") {
                        // do nothing
                    }
                }
            }
        }
    }

    // JS回调已安装APP列表
    fun installedPkg(installPkgInfos: String) {
        // checkInstall's background block calls this with the text of a JSON object that maps
        // package name to label.
        Logger.logError("调用JS响应已安装应用信息方法: $installPkgInfos")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:installedPkg('${escapeJs(installPkgInfos)}')")
        } else {
            doAsync {
                uiThread {
                    evaluateJavascript("javascript:installedPkg('${escapeJs(installPkgInfos)}')") {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Lets callers report a code alone, in which case the page receives error(code, '').
     */
    fun error(code: Int) = error(code, "")

    // JS回调发生错误
    fun error(code: Int, errorMsg: String) {
        // code is an Int, so it goes into the script unquoted, while errorMsg is escaped and
        // quoted.
        Logger.logError("调用JS处理失败方法: $code, $errorMsg")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:error($code, '${escapeJs(errorMsg)}')")
        } else {
            doAsync {
                uiThread {
                    evaluateJavascript("javascript:error($code, '${escapeJs(errorMsg)}')") {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * JS与Native交互的实体类
     */
    inner class JsBridge {
        // JS调用授权
        @JavascriptInterface
        fun reqWXAuth(appInfo: String) {
            Logger.logDebug("JS调用请求授权方法: $appInfo")
            try {
                // Malformed JSON throws here, and the catch below reports it as 10011.
                val jsonObj = JSONObject(appInfo)
                val appId = jsonObj.optString("appId")
                // optString yields an empty string for a missing key, so an absent appId and a
                // blank appId both lead to code 10010.
                if (appId.isNullOrBlank()) {
                    error(10010)
                } else {
                    // A result of 200 counts as success and sends nothing from here; any other
                    // value goes to the page unchanged as the error code.
                    val result = AnswerManager.authorize(appId)
                    if (result != 200) {
                        error(result)
                    }
                }
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("JS调用请求授权接口异常", e)
                error(10011)
            }
        }

        // JS调用下载图片
        @JavascriptInterface
        fun downImg(imgUrl: String) {
            // 保存图片
            AnswerManager.saveImage(imgUrl)
        }

        // JS调用网页分享
        @JavascriptInterface
        fun reqWXShare(shareInfo: String) {
            Logger.logDebug("JS调用请求分享方法: $shareInfo")
            // 检查参数
            try {
                // The checks run in a fixed order and stop at the first failure: appId (10010),
                // url (10111), title (10112), desc (10113). A parse exception or share exception
                // gives 10114.
                val jsonObj = JSONObject(shareInfo)
                val appId = jsonObj.optString("appId")
                if (appId.isNullOrBlank()) {
                    Logger.logError("JS调用请求分享接口失败, AppId为空")
                    error(10010)
                } else {
                    val shareUrl = jsonObj.optString("url", "")
                    if (shareUrl.isNullOrBlank()) {
                        Logger.logError("JS调用请求分享接口失败, 分享链接为空")
                        error(10111)
                    } else {
                        val title = jsonObj.optString("title", "")
                        if (title.isNullOrBlank()) {
                            Logger.logError("JS调用请求分享接口失败, 分享标题为空")
                            error(10112)
                        } else {
                            val desc = jsonObj.optString("desc", "")
                            if (desc.isNullOrBlank()) {
                                Logger.logError("JS调用请求分享接口失败, 分享描述为空")
                                error(10113)
                            }
                            else {
                                val imgUrl = jsonObj.optString("imgUrl", "")
                                // imgUrl may stay empty and is not checked, and shareType is 1
                                // when absent.
                                val shareType = jsonObj.optInt("shareType", 1)
                                // The raw JSON text is passed along together with the parsed
                                // fields.
                                AnswerManager.shareWebpage(shareInfo, appId, shareUrl, title, desc, imgUrl, shareType)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("JS调用请求分享接口异常", e)
                error(10114)
            }
        }

        // JS调用图片分享
        @JavascriptInterface
        fun reqWXShareImage(shareInfo: String) {
            Logger.logDebug("JS调用请求分享图片方法: $shareInfo")
            // 检查参数
            try {
                val jsonObj = JSONObject(shareInfo)
                val appId = jsonObj.optString("appId")
                if (appId.isNullOrBlank()) {
                    Logger.logError("JS调用请求分享接口失败, AppId为空")
                    error(10010)
                } else {
                    // Unlike reqWXShare, only appId is required here, and an empty imgUrl is still
                    // passed on.
                    val imgUrl = jsonObj.optString("imgUrl", "")
                    val shareType = jsonObj.optInt("shareType", 1)
                    AnswerManager.shareImage(appId, imgUrl, shareType)
                }
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("JS调用请求分享图片接口异常", e)
                error(10114)
            }
        }

        @Suppress("unused")
        @JavascriptInterface
        fun webHeaderInfo(headerInfo: String) {
            Logger.logDebug("JS调用WebHeader方法: $headerInfo")
            // Blank input is ignored, and the map is recreated if it is null so that entries can
            // be added.
            if (headerInfo.isNotBlank()) {
                if (mHeaderInfoMap == null) mHeaderInfoMap = HashMap()
                try {
                    // A parse error happens before any key is stored, so malformed input leaves
                    // the map unchanged. Keys with an existing name overwrite the old entry; for
                    // example, {"Referer":"x"} replaces the seeded Referer.
                    val jsonObj = JSONObject(headerInfo)
                    val iterator = jsonObj.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        // jsonObj.get can return a number, a boolean or nested JSON, so each value
                        // goes through StringTrimmer.trim before it is stored as a String.
                        mHeaderInfoMap!![key] = StringTrimmer.trim(jsonObj.get(key))
                    }
                } catch (e: Throwable) {
                    Logger.printThrowable(e)
                }
            }
        }

        @JavascriptInterface
        fun idleState(data: String) {
            Logger.logDebug("JS调用空闲状态方法: $data")
            // The raw string is handed to AnswerManager without being parsed.
            AnswerManager.handleIdleState(data)
        }

        @JavascriptInterface
        fun getClientInfo() {
            Logger.logDebug("JS调用获取客户端信息方法")
            // The result is not returned to the caller; it reaches the page later through
            // retClientInfo, and nothing is sent when it is blank.
            val clientInfo = StringTrimmer.trim(AnswerManager.getDeviceInfo(context))
            if (!clientInfo.isNullOrBlank()) {
                retClientInfo(clientInfo)
            }
        }

        @JavascriptInterface
        fun checkInstall(pkgNames: Array<out String>) {
            Logger.logDebug("JS调用检查包名安装方法:$pkgNames")
            // An empty array produces no callback.
            if (pkgNames.isNotEmpty()) {
                // Package lookups run on a background thread, and installedPkg then posts its
                // script to the UI thread.
                doAsync {
                    val jsonObj = JSONObject()
                    val pm = context.packageManager
                    for (index in pkgNames.indices) {
                        // Each package is checked in its own try, so one failing lookup does not
                        // stop the others.
                        try {
                            val packageInfo = SystemHelper.getPackageInfo(context, pkgNames[index])
                            if (packageInfo == null) {
                                Logger.logDebug("检查的包名:${pkgNames[index]} 未安装.")
                            } else {
                                Logger.logDebug("检查的包名:${pkgNames[index]} 已安装.")
                                val packageName = packageInfo.packageName
                                // If applicationInfo is null, the safe call yields null and
                                // toString turns it into the text "null" as the label.
                                val labelName = packageInfo.applicationInfo?.loadLabel(pm).toString()
                                jsonObj.put(packageName, labelName)
                            }
                        } catch (e: Throwable) {
                            Logger.logErrorWithThrowable("JS调用检查包名安装方法, 检查包名:${pkgNames[index]} 是否安装时异常.", e)
                        }
                    }
                    // For example, for ["a.b", "c.d"] with only a.b installed, the page gets
                    // {"a.b": its label}; with none installed, no call is made.
                    if (jsonObj.length() > 0) {
                        installedPkg(jsonObj.toString())
                    }
                }
            }
        }

        // JS调用退出程序
        @JavascriptInterface
        fun exitApp() {
            Logger.logDebug("JS调用退出App方法")
            try {
                // 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
                android.os.Process.killProcess(android.os.Process.myPid())

                // 系统结束进程方法
                System.exit(1)
            } catch (e : Throwable) {
                // Any exception thrown while stopping the process is only logged.
                Logger.printThrowable(e)
            }
        }
    }
}
