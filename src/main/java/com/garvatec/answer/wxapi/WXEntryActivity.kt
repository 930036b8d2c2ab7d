/*
 * Receives callbacks from the WeChat Open SDK. onCreate, onNewIntent and onActivityResult pass
 * their intents to the API object from AnswerManager. The SDK then calls back onReq or onResp, and
 * onResp reports login or share results to AnswerManager and then finishes the activity. If there
 * is no API object, or it does not handle the launch intent, the activity finishes immediately.
 */
package com.garvatec.answer.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.garvatec.answer.core.AnswerManager
import com.garvatec.answer.core.comm.util.Logger
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.logError("WXEntryActivity.onCreate()")

        // 使用微信分享API
        val handled = AnswerManager.getWxApi()?.handleIntent(intent, this@WXEntryActivity) == true
        // handled is false when getWxApi returns null or handleIntent returns false.
        if (!handled) {
            Logger.logError("WXEntryActivity.onCreate($handled)")
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logError("WXEntryActivity.onNewIntent()")

        // Stores the new intent so that later calls to getIntent return it rather than the launch
        // intent.
        setIntent(intent)
        AnswerManager.getWxApi()?.run {
            // 使用微信分享API
            handleIntent(intent, this@WXEntryActivity)
        }
    }


    // 微信发送的请求将回调到onReq方法
    override fun onReq(baseReq: BaseReq) {
        // Only logs the request type; both branches are empty, so nothing is sent back and the
        // activity does not finish here.
        Logger.logDebug("微信onReq:${baseReq.type}")
        when (baseReq.type) {
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX//微信请求App提供内容， 需要app提供内容后使用sendResp需要向微信发送终结消息
                , ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX//微信请求App显示内容（这种情况应该很少）
            -> {
            }
            else -> {
            }
        }

    }

    // 第三方应用发送到微信的请求处理后的响应结果，将回调到onResp方法
    override fun onResp(baseResp: BaseResp) {
        // An auth response with a non-blank code reports success first. Its errCode is then also
        // checked: each listed failure code maps to its own error number, ERR_OK adds nothing, and
        // any other code reports 10016.
        Logger.logDebug("微信onResp::->type: ${baseResp.type}, errStr: ${baseResp.errStr}, openId: ${baseResp.openId}, transaction: ${baseResp.transaction}, errCode: ${baseResp.errCode}, baseResp: $baseResp")
        when (baseResp.type) {
            ConstantsAPI.COMMAND_SENDAUTH//第三方向微信发送请求, 请求认证并获取接口调用凭证
            -> {
                if (baseResp is SendAuth.Resp && !baseResp.code.isNullOrBlank()) {
                    AnswerManager.reportAuthSuccess(baseResp.code)
                }
                when (baseResp.errCode) {
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> AnswerManager.reportError(10014)// 用户拒绝授权
                    BaseResp.ErrCode.ERR_USER_CANCEL -> // 用户取消
                        AnswerManager.reportError(10013)
                    BaseResp.ErrCode.ERR_UNSUPPORT -> // 不支持的请求
                        AnswerManager.reportError(10015)
                    BaseResp.ErrCode.ERR_OK -> // 登陆成功，不需要处理
                    {
                    }
                    else -> // 其他
                        AnswerManager.reportError(10016)
                }
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX//第三方向微信发送消息
            -> if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                AnswerManager.onShareSuccess(baseResp.transaction)
            }
            else -> {
            }
        }
        // Finishes after every response type, including types that are not handled.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.logError("WXEntryActivity.onDestroy()")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logError("WXEntryActivity.onActivityResult()")

        // data may be null and is passed through unchanged.
        AnswerManager.getWxApi()?.run {
            // 使用微信分享API
            handleIntent(data, this@WXEntryActivity)
        }
    }
}
