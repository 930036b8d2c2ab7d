/*
 * Checks the JavaScript bridge's WeChat login and share calls. Each call either sends a request,
 * which WeChatStandIn picks up from the started activities, or reports a numbered error to the
 * page as javascript:error(n, ''). Answers go back through WeChatStandIn.answer into
 * WXEntryActivity, which must pass the result to the page as authSucc or appShareSucc. Each test
 * opens the main page with the idle=1 deep link, which skips the update check, and takes the
 * bridge registered under kxidt.
 */
package com.garvatec.answer

import com.garvatec.answer.AppTestSupport.awaitScript
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.forgetWeChat
import com.garvatec.answer.AppTestSupport.goOnline
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.core.common.view.AnswerWebView
import com.garvatec.answer.stub.ApiStandIn
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeChatTest {

    private val appId = "wx0123456789abcdef"
    private lateinit var activity: AnswerMainActivity
    private lateinit var bridge: AnswerWebView.JsBridge

    @Before
    fun setUp() {
        ApiStandIn.start()
        clearStore()
        forgetWeChat()
        goOnline(wifi = true)
        activity = launch("kxidt://open?idle=1")
        bridge = shadowWeb(activity).getJavascriptInterface("kxidt") as AnswerWebView.JsBridge
    }

    private fun script(prefix: String) = awaitScript(activity, prefix)

    /** The share request that reaches WeChat from the app's background work. */
    private fun awaitShareRequest(): SendMessageToWX.Req {
        var request: android.content.Intent? = null
        // Shares reach WeChat from background work, so the test polls. nextRequest skips started
        // activities that are aimed at other packages.
        assertTrue(waitUntil { WeChatStandIn.nextRequest()?.also { request = it } != null })
        // The request is rebuilt from the intent's extras with the SDK's own Bundle constructor,
        // so the test sees what WeChat would receive.
        return SendMessageToWX.Req(request!!.extras)
    }

    private fun share(json: JSONObject): SendMessageToWX.Req {
        bridge.reqWXShare(json.toString())
        return awaitShareRequest()
    }

    private fun page() = JSONObject().put("appId", appId).put("url", "https://localhost/q/1")
            .put("title", "Quiz").put("desc", "Try it").put("imgUrl", "https://localhost/files/share.png")

    @Test
    fun loginReachesWeChatAndItsCodeReachesThePage() {
        WeChatStandIn.install()
        bridge.reqWXAuth("""{"appId":"$appId"}""")
        val req = SendAuth.Req(WeChatStandIn.nextRequest()!!.extras)
        assertEquals("snsapi_userinfo", req.scope)
        // Scope and state are fixed by the app, not taken from the page's JSON.
        assertEquals("wechat_kxidt", req.state)

        val resp = SendAuth.Resp()
        resp.code = "CODE42"
        // The answer carries the request's transaction so it pairs with that request.
        resp.transaction = req.transaction
        val entry = WeChatStandIn.answer(resp, appId)
        assertEquals("javascript:authSucc('CODE42')", script("javascript:authSucc"))
        // The entry activity finishes once it has passed the code to the page.
        assertTrue(entry.isFinishing)
    }

    @Test
    fun loginFailuresGiveTheirErrorNumbers() {
        // Error order before WeChat is installed: JSON without appId gives 10010, text that is not
        // JSON gives 10011, and a valid request with no WeChat gives 10012.
        bridge.reqWXAuth("{}")
        assertEquals("javascript:error(10010, '')", script("javascript:error(10010"))
        bridge.reqWXAuth("not json")
        assertEquals("javascript:error(10011, '')", script("javascript:error(10011"))
        bridge.reqWXAuth("""{"appId":"$appId"}""")
        assertEquals("javascript:error(10012, '')", script("javascript:error(10012"))

        WeChatStandIn.install()
        // Each SDK error code from WeChat maps to its own page error, from 10013 for a cancel to
        // 10016 for a failed send.
        val answers = mapOf(BaseResp.ErrCode.ERR_USER_CANCEL to 10013, BaseResp.ErrCode.ERR_AUTH_DENIED to 10014,
                BaseResp.ErrCode.ERR_UNSUPPORT to 10015, BaseResp.ErrCode.ERR_SENT_FAILED to 10016)
        for ((errCode, number) in answers) {
            val resp = SendAuth.Resp()
            resp.errCode = errCode
            WeChatStandIn.answer(resp, appId)
            assertEquals("javascript:error($number, '')", script("javascript:error($number"))
        }
    }

    @Test
    fun webPageShareReachesWeChatAndItsSuccessReachesThePage() {
        WeChatStandIn.install()
        val json = page()
        val req = share(json)
        // Without shareType the share goes to a chat; shareType 2 switches it to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals("Quiz", req.message.title)
        assertEquals("Try it", req.message.description)
        assertEquals("https://localhost/q/1", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        // The thumbnail comes from imgUrl, which ApiStandIn serves from its files folder.
        assertNotNull(req.message.thumbData)

        val resp = SendMessageToWX.Resp()
        resp.transaction = req.transaction
        WeChatStandIn.answer(resp, appId)
        val shared = script("javascript:appShareSucc")!!
        // On success the page gets back the same JSON it sent, in the same quoted and escaped form
        // as other scripts.
        assertEquals(json.toString(), JSONObject(shared.removePrefix("javascript:appShareSucc('").removeSuffix("')").replace("\\\\", "\\")).toString())

        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share(page().put("shareType", 2)).scene)
    }

    @Test
    fun webPageShareErrors() {
        // Checks run in order: blank appId gives 10010, then blank url, title or desc give 10111
        // to 10113, JSON that does not parse gives 10114, and a missing WeChat gives 10116.
        bridge.reqWXShare(page().put("appId", "").toString())
        assertEquals("javascript:error(10010, '')", script("javascript:error(10010"))
        for ((field, number) in listOf("url" to 10111, "title" to 10112, "desc" to 10113)) {
            bridge.reqWXShare(page().put(field, "").toString())
            assertEquals("javascript:error($number, '')", script("javascript:error($number"))
        }
        bridge.reqWXShare("{")
        assertEquals("javascript:error(10114, '')", script("javascript:error(10114"))
        bridge.reqWXShare(page().toString())
        assertEquals("javascript:error(10116, '')", script("javascript:error(10116"))

        // A WeChat whose support API is one below TIMELINE_API refuses timeline shares with 10117.
        // A chat share still proceeds, so a missing image surfaces as 10118.
        WeChatStandIn.install(WeChatStandIn.TIMELINE_API - 1)
        bridge.reqWXShare(page().put("shareType", 2).toString())
        assertEquals("javascript:error(10117, '')", script("javascript:error(10117"))
        bridge.reqWXShare(page().put("imgUrl", "https://localhost/files/none.png").toString())
        assertEquals("javascript:error(10118, '')", script("javascript:error(10118"))
    }

    @Test
    fun imageShareReachesWeChatWithImageAndThumbnail() {
        WeChatStandIn.install()
        // An image share sends the fetched image bytes as the message and a thumbnail alongside.
        bridge.reqWXShareImage("""{"appId":"$appId","imgUrl":"https://localhost/files/share.png","shareType":2}""")
        val req = awaitShareRequest()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertTrue((req.message.mediaObject as WXImageObject).imageData.isNotEmpty())
        assertNotNull(req.message.thumbData)
    }

    @Test
    fun imageShareErrors() {
        // The same error numbers as page shares: 10010 without appId, 10114 for bad JSON, 10116
        // without WeChat, 10117 for a timeline share on too old a WeChat, and 10118 for an image
        // ApiStandIn does not serve.
        bridge.reqWXShareImage("""{"imgUrl":"https://localhost/files/share.png"}""")
        assertEquals("javascript:error(10010, '')", script("javascript:error(10010"))
        bridge.reqWXShareImage("[")
        assertEquals("javascript:error(10114, '')", script("javascript:error(10114"))
        bridge.reqWXShareImage("""{"appId":"$appId","imgUrl":"https://localhost/files/share.png"}""")
        assertEquals("javascript:error(10116, '')", script("javascript:error(10116"))

        WeChatStandIn.install(WeChatStandIn.TIMELINE_API - 1)
        bridge.reqWXShareImage("""{"appId":"$appId","imgUrl":"https://localhost/files/share.png","shareType":2}""")
        assertEquals("javascript:error(10117, '')", script("javascript:error(10117"))
        bridge.reqWXShareImage("""{"appId":"$appId","imgUrl":"https://localhost/files/none.png"}""")
        assertEquals("javascript:error(10118, '')", script("javascript:error(10118"))
    }
}
