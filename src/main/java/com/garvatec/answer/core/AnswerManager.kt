/*
 * Connects an in-app web page to the WeChat SDK: it registers the WeChat API, starts login
 * authorization, shares web pages and images, and passes results and error codes back to the
 * attached AnswerWebView. All state sits in one lazily created instance that is reached only
 * through the companion functions: the WeChat API handle, the current web view, an idle flag and a
 * map from share transaction ids to the caller's share info. A share runs its checks and image
 * loading on a background thread, reports the first failure as a numeric code to the web view,
 * then builds and sends the WeChat request on the UI thread. A webpage share records its
 * transaction id so that onShareSuccess can later hand the stored share info back to the web view.
 * Sharing and registration read the context from AppContext, so setContext should run first; a
 * missing context makes a share fail with code 10115.
 */
package com.garvatec.answer.core

import android.content.Context
import android.graphics.Bitmap
import com.garvatec.answer.core.comm.util.DeviceInfo
import com.garvatec.answer.core.comm.util.FileUtil
import com.garvatec.answer.core.comm.util.ImageLoader
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.StringTrimmer
import com.garvatec.answer.core.comm.util.SystemHelper
import com.garvatec.answer.core.common.view.AnswerWebView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.util.HashMap

/**
 * 答题管理者
 */
class AnswerManager {

    companion object {

        /**
         * Single holder of all manager state, created on first use by any companion function; the
         * fields below are private, so only these functions read or change them.
         */
        private val instance: AnswerManager by lazy { AnswerManager() }

        /**
         * Registers the WeChat API if needed, then returns 200 after sending a login authorization
         * request, or 10012 when the client is not installed. A null API handle also gives 10012,
         * because the check compares against true. Only the request is started here; the
         * authorization outcome is not returned.
         */
        fun authorize(appId: String): Int {
            registerWxApp(appId)
            return if (instance.wxApiInstance?.isWXAppInstalled == true) {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_kxidt"
                instance.wxApiInstance?.sendReq(req)
                200
            } else {
                Logger.logError("<授权>授权失败, 微信客户端未安装.")
                10012
            }
        }

        /**
         * Returns the handle made by registerWxApp, which is null until the first authorize or
         * share call.
         */
        fun getWxApi(): IWXAPI? {
            return instance.wxApiInstance
        }

        /// 分享到微信
        fun shareWebpage(shareInfo: String, appId: String, webpageUrl: String,
                         title: String, desc: String, imgUrl: String,
                         type: Int) {
            // Registration runs on the caller's thread, so the handle exists before the background
            // block reads it. Everything after this is asynchronous: the caller gets no return
            // value, only error calls on the web view, and later a shareSucc through
            // onShareSuccess.
            registerWxApp(appId)
            // Checks run in a fixed order and stop at the first failure: no context gives 10115,
            // client not installed 10116, Timeline unsupported 10117, image not loaded 10118. Only
            // building and sending the request goes back to the UI thread.
            doAsync {
                val context = AppContext.getContext()

                // 1. 判断Context是否为空.
                if (context == null) {
                    Logger.logError("<分享>分享失败, Context为空.")
                    instance.wvInstance?.error(10115, "")
                } else {

                    // 2. 判断微信客户端是否安装.
                    if (instance.wxApiInstance?.isWXAppInstalled != true) {
                        Logger.logError("<分享>分享失败, 微信客户端未安装.")
                        instance.wvInstance?.error(10116, "")
                    } else {

                        // Type 2 selects the Timeline scene and is refused when the reported
                        // support level is below 553779201. A null handle counts as -1, so it is
                        // refused too. Any other type skips this check and is sent to a chat
                        // session.
                        if (type == 2
                                && (instance.wxApiInstance?.wxAppSupportAPI ?: -1) < 553779201) {
                            Logger.logError("<分享>分享失败, 微信版本[" + instance.wxApiInstance?.wxAppSupportAPI + "]不支持分享到朋友圈.")
                            instance.wvInstance?.error(10117, "")
                        } else {

                            // 3. 获取分享icon的Bitmap
                            val bitmap = ImageLoader.loadBitmap(context, imgUrl, FileUtil.getImagePath(context,
                                    StringTrimmer.trim(imgUrl.hashCode())))
                            // The path passed to loadBitmap comes from imgUrl.hashCode() through
                            // StringTrimmer.trim, so equal URLs get the same path.
                            if (bitmap == null) {
                                Logger.logError("<分享>分享失败, 通过图片链接:" + imgUrl + " 获取Bitmap为空.")
                                instance.wvInstance?.error(10118, "")
                            } else {
                                uiThread {
                                    // 置入H5链接
                                    val wxWebpageObject = WXWebpageObject()
                                    wxWebpageObject.webpageUrl = webpageUrl

                                    val msg = WXMediaMessage(wxWebpageObject)
                                    msg.title = title // 分享标题
                                    msg.description = desc // 分享内容的描述

                                    // 设置缩略图
                                    if (bitmap != null) {
                                        // The 120x120 thumbnail is scaled before the source bitmap
                                        // goes to recycleBitmap. Reversing these two lines would
                                        // scale a bitmap that has already been handed off for
                                        // recycling.
                                        val thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true)
                                        ImageLoader.recycleBitmap(bitmap)
                                        msg.thumbData = ImageLoader.compressBitmap(thumb, 32, true)
                                    }


                                    val req = SendMessageToWX.Req()

                                    // The same string goes into the request and into
                                    // transactionMap, so onShareSuccess can match the two. It is
                                    // the prefix followed by System.currentTimeMillis().
                                    val transaction = "apppage" + System.currentTimeMillis()

                                    req.transaction = transaction
                                    req.message = msg
                                    req.scene = if (type == 2) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
                                    instance.wxApiInstance?.sendReq(req)

                                    // The map is created on the first webpage share and filled
                                    // after sendReq. Entries leave it only through onShareSuccess.
                                    if (instance.transactionMap == null) {
                                        instance.transactionMap = HashMap()
                                    }

                                    instance.transactionMap!![transaction] = shareInfo
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Uses the same checks and error codes as shareWebpage, but sends the bitmap itself as an
         * image message. It records no transaction, so a later onShareSuccess for its id finds no
         * stored share info.
         */
        fun shareImage(appId: String, imgUrl: String, type: Int) {
            registerWxApp(appId)

            doAsync {
                val context = AppContext.getContext()
                // 1. 判断Context是否为空.
                if (context == null) {
                    Logger.logError("<分享>分享失败, Context为空.")
                    instance.wvInstance?.error(10115, "")
                } else {

                    // 2. 判断微信客户端是否安装.
                    if (instance.wxApiInstance?.isWXAppInstalled != true) {
                        Logger.logError("<分享>分享失败, 微信客户端未安装.")
                        instance.wvInstance?.error(10116, "")
                    } else {

                        if (type == 2
                                && (instance.wxApiInstance?.wxAppSupportAPI ?: -1) < 553779201) {
                            Logger.logError("<分享>分享失败, 微信版本[" + instance.wxApiInstance?.wxAppSupportAPI + "]不支持分享到朋友圈.")
                            instance.wvInstance?.error(10117, "")
                        } else {
                            // 3. 获取分享icon的Bitmap
                            val bitmap = ImageLoader.loadBitmap(context, imgUrl, FileUtil.getImagePath(context,
                                    StringTrimmer.trim(imgUrl.hashCode())))
                            if (bitmap == null) {
                                Logger.logError("<分享>分享失败, 通过图片链接:" + imgUrl + " 获取Bitmap为空.")
                                instance.wvInstance?.error(10118, "")
                            } else {
                                uiThread {
                                    // 实例化对象WXImageObject为传入的bitmap对象
                                    val wxImageObj = WXImageObject(bitmap)

                                    // 实例化WXMediaMessage对象
                                    val msg = WXMediaMessage()
                                    msg.mediaObject = wxImageObj

                                    // 设置缩略图
                                    val thumb = Bitmap.createScaledBitmap(bitmap, 120, 120, true)
                                    // Both WXImageObject and the thumbnail are made from bitmap
                                    // before it is passed to recycleBitmap.
                                    ImageLoader.recycleBitmap(bitmap)
                                    msg.thumbData = ImageLoader.compressBitmap(thumb, 32, true)

                                    // 将WXMediaMessage对象包装成发送消息请求类SendMessageToWx.Req
                                    val req = SendMessageToWX.Req()
                                    req.transaction = "apppageimg" + System.currentTimeMillis() // 事务ID唯一标记
                                    req.message = msg
                                    req.scene = if (type == 2) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession

                                    instance.wxApiInstance?.sendReq(req)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Blank URLs and a missing context are skipped silently, and the context is read on the
         * caller's thread. Otherwise the bitmap is loaded with the same hash-based path the share
         * functions use, then handed straight to recycleBitmap; no bitmap is kept or returned.
         */
        fun saveImage(imgUrl: String) {
            if (imgUrl.isNotBlank()) {
                val context = AppContext.getContext()
                if (context != null) {
                    doAsync {
                        // 加载图片的Bitmap
                        val bitmap = ImageLoader.loadBitmap(context, imgUrl, FileUtil.getImagePath(context,
                                StringTrimmer.trim(imgUrl.hashCode())))
                        if (bitmap != null) {
                            ImageLoader.recycleBitmap(bitmap)
                        }
                    }
                }
            }
        }

        /**
         * Looks up the share info that shareWebpage stored under transaction, sends it trimmed to
         * the web view, then removes the entry, so a repeat call with the same id finds nothing.
         * With no map yet it sends the trimmed empty string, and an unknown id passes null to
         * StringTrimmer.trim. Any throwable is printed, not rethrown.
         */
        fun onShareSuccess(transaction: String) {
            try {
                instance.wvInstance?.shareSucc(StringTrimmer.trim(
                        if (instance.transactionMap != null) instance.transactionMap!![transaction] else ""))
                instance.transactionMap?.remove(transaction)
            } catch (t: Throwable) {
                Logger.printThrowable(t)
            }
        }

        /**
         * Only stores the flag, which starts false; isIdle is the only reader.
         */
        fun setIdle(idle: Boolean) {
            instance.idle = idle
        }

        fun isIdle() = instance.idle

        /**
         * 检查android的空闲状态
         */
        fun checkIdleState(data: String) {
            // Forwards data to the web view's isIdleState. With no web view attached the call is
            // only logged and nothing is kept for later.
            if (instance.wvInstance == null) {
                Logger.logError("<空闲>判断空闲状态失败, WebView对象为空.")
            } else {
                instance.wvInstance?.isIdleState(data)
            }
        }

        /**
         * 处理空闲状态
         *
         * @param data 自定义参数
         */
        fun handleIdleState(data: String) {
            // Malformed JSON, a missing context (the !! throws) and installer failures all land in
            // the catch and are logged with the raw data.
            try {
                val paramObject = JSONObject(data)

                // 获取空闲状态处理方式类型
                val type = paramObject.optInt("type")

                // optInt returns 0 for a missing or non-numeric type, so only 101 does anything
                // and every other value is ignored. For 101, a missing apkPath becomes the empty
                // string.
                when (type) {
                    101 -> {
                        // 安装apk
                        val apkPath = paramObject.optString("apkPath")
                        SystemHelper.openApkInstaller(AppContext.getContext()!!, apkPath)
                    }
                }

            } catch (t: Throwable) {
                Logger.logErrorWithThrowable("<空闲>处理空闲状态流程异常, 参数: $data", t)
            }
        }

        /**
         * 上报Crash日志
         *
         * @param data crash日志
         */
        fun reportCrash(data: String) {
            // Crash data always goes out with code 1000, and nothing is sent when no web view is
            // attached.
            instance.wvInstance?.error(1000, data)
        }

        /**
         * Replaces any earlier web view; only the latest one receives errors, share results and
         * idle checks.
         */
        fun attachWebView(wv: AnswerWebView) {
            instance.wvInstance = wv
        }

        /** Lets go of [wv] when its screen is destroyed, unless a newer screen attached its own. */
        fun detachWebView(wv: AnswerWebView) {
            if (instance.wvInstance == wv) {
                instance.wvInstance = null
            }
        }

        /**
         * 获取设备信息
         *
         * @param context 上下文
         * @return 设备信息的json对象
         */
        fun getDeviceInfo(context: Context): JSONObject {

            // The output shape is {"device": {...}, "app": {...}}. Both sub-objects are attached
            // only at the end, so an exception in any getter returns an empty object rather than a
            // partial one.
            val jsonObject = JSONObject()

            try {
                val deviceJsonObj = JSONObject()

                deviceJsonObj.put("andId", DeviceInfo.getAndroidId(context))
                deviceJsonObj.put("deviceId", DeviceInfo.getDeviceId(context))
                deviceJsonObj.put("imsi", DeviceInfo.getImsi(context))
                deviceJsonObj.put("imei", DeviceInfo.getImei(context))
                deviceJsonObj.put("mac", DeviceInfo.getMacAddress(context))
                val screenSize = DeviceInfo.getScreenSize(context)
                // Joins the two entries of getScreenSize with "*"; for example, 1080 and 1920 give
                // "1080*1920".
                deviceJsonObj.put("screenSize", screenSize[0].toString() + "*" + screenSize[1].toString())
                deviceJsonObj.put("simOp", DeviceInfo.getOperator(context))
                deviceJsonObj.put("sysRelease", DeviceInfo.getOsVersion())
                deviceJsonObj.put("sysBrand", DeviceInfo.getBrand())
                deviceJsonObj.put("sysModel", DeviceInfo.getModel())
                deviceJsonObj.put("manufacture", DeviceInfo.getManufacturer())

                val appJsonObj = JSONObject()
                // The channel id is a fixed literal.
                appJsonObj.put("channelId", "XS_YYB")
                val packageInfo = SystemHelper.getPackageInfo(context, context.packageName)
                // With no package info, both version values are null and JSONObject.put leaves
                // those keys out.
                appJsonObj.put("verCode", packageInfo?.versionCode)
                appJsonObj.put("verName", packageInfo?.versionName)
                appJsonObj.put("pkgName", context.packageName)

                jsonObject.put("device", deviceJsonObj)
                jsonObject.put("app", appJsonObj)
            } catch (t: Throwable) {
                Logger.printThrowable(t)
            }

            return jsonObject
        }

        /**
         * 注册微信
         */
        private fun registerWxApp(appId: String) {
            // The handle is created only once. The first appId registers it, and later calls reuse
            // it even with another appId; for example, authorize("A") followed by shareImage("B",
            // ...) still uses A. The context is whatever AppContext holds at that moment.
            if (instance.wxApiInstance == null) {
                instance.wxApiInstance = WXAPIFactory.createWXAPI(AppContext.getContext(), appId, true)
                instance.wxApiInstance?.registerApp(appId)
            }
        }

        /**
         * reportError and reportAuthSuccess only relay to the attached web view and drop the call
         * when none is attached.
         */
        fun reportError(errCode: Int) {
            instance.wvInstance?.error(errCode, "")
        }

        fun reportAuthSuccess(authCode: String) {
            instance.wvInstance?.authSuccess(authCode)
        }

    }

    /** 微信API */
    private var wxApiInstance: IWXAPI? = null

    /** AnswerWebView */
    private var wvInstance: AnswerWebView? = null

    private var idle: Boolean = false

    /**
     * Share info keyed by transaction id, null until the first webpage share sends its request.
     */
    private var transactionMap: MutableMap<String, String>? = null

}
