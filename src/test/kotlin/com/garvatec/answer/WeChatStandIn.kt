/*
 * Stand-in for the WeChat app, a host program that is not here. The real OpenSDK talks to it: it is a
 * com.tencent.mm package in Robolectric's package manager, signed with WeChat's public certificate and
 * declaring its support API; the requests the app sends show up as started activities, and its answers
 * are made with the SDK's own MMessageActV2.send and delivered to the app's WXEntryActivity.
 */
package com.garvatec.answer

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WeChatStandIn {

    /** The support API from which WeChat shares to the timeline. */
    const val TIMELINE_API = 553779201

    private const val CERTIFICATE =
            "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"

    /**
     * supportApi goes into the package meta-data under the OpenSDK version key; the SDK reads it
     * to decide what is supported.
     */
    fun install(supportApi: Int = TIMELINE_API) {
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature(CERTIFICATE))
        info.applicationInfo = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi) }
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    /** The next request the app sent to WeChat, or null. */
    fun nextRequest(): Intent? {
        // Started activities not aimed at com.tencent.mm are dropped. The loop returns null once
        // the queue is empty, so later calls only see newer requests.
        while (true) {
            val intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
            if (intent.component?.packageName == "com.tencent.mm") return intent
        }
    }

    /** WeChat answers [resp] to the app registered as [appId]; the app's WXEntryActivity handles it. */
    fun answer(resp: BaseResp, appId: String): WXEntryActivity {
        val bundle = Bundle()
        resp.toBundle(bundle)
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.targetClassName = WXEntryActivity::class.java.name
        args.content = "weixin://sendresp?appid=$appId"
        args.bundle = bundle
        // send starts an activity on the shadow application; the next line picks that intent up.
        MMessageActV2.send(app, args)
        val intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        // setup() runs the activity's lifecycle, so the response is handled before this returns.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }
}
