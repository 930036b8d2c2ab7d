/*
 * Drives the page-facing bridge object, registered under the name kxidt, on a launched main
 * screen. Each test checks what a bridge call hands back to the page or does to the device. setUp
 * clears stored state, goes online on Wi-Fi, launches with idle=1, and takes the bridge from the
 * web view's shadow. The ApiStandIn is started per instance so tests can count its requests.
 * Results come back as scripts the page evaluates, so most checks wait on lastEvaluatedJavascript.
 */
package com.garvatec.answer

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.awaitScript
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.goOnline
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.AppTestSupport.webView
import com.garvatec.answer.core.comm.util.DeviceInfo
import com.garvatec.answer.core.common.view.AnswerWebView
import com.garvatec.answer.stub.ApiStandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * api.requests grows with every request, which the second half of the downImg test uses to
     * show that a blank URL fetches nothing.
     */
    private val api = ApiStandIn.start()
    private lateinit var activity: AnswerMainActivity
    private lateinit var bridge: AnswerWebView.JsBridge

    @Before
    fun setUp() {
        clearStore()
        goOnline(wifi = true)
        activity = launch("kxidt://open?idle=1")
        bridge = shadowWeb(activity).getJavascriptInterface("kxidt") as AnswerWebView.JsBridge
    }

    @Test
    fun downImgSavesTheImageIntoTheImageCache() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val url = "https://localhost/files/share.png"
        // The expected file name is the URL's hashCode as a decimal string, inside the img/
        // external files directory.
        val saved = File(app.getExternalFilesDir("img/"), url.hashCode().toString())
        val image = File(System.getProperty("stub.dir"), "files/share.png").readBytes()
        bridge.downImg(url)
        // The download finishes off the main thread, so the test waits until the saved length
        // matches the image before comparing bytes.
        assertTrue(waitUntil { saved.length() == image.size.toLong() })
        assertArrayEquals(image, saved.readBytes())

        val fetches = api.requests.size
        // This URL is whitespace only, and the sleep gives any fetch time to reach the server
        // before the request count is compared.
        bridge.downImg(" ")
        Thread.sleep(300)
        assertEquals(fetches, api.requests.size)
    }

    @Test
    fun getClientInfoHandsDeviceAndAppToThePage() {
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val telephony = shadowOf(DeviceInfo.getTelephonyManager(app))
        // A device without a device id, as DeviceInfo, a Kotlin object, first sees it in a new process.
        for (cached in listOf("deviceId", "imei")) DeviceInfo::class.java.getDeclaredField(cached).apply { isAccessible = true }.set(null, "")
        // A null device id, together with the cleared cache fields, must give an empty deviceId in
        // the JSON.
        telephony.setDeviceId(null)
        bridge.getClientInfo()
        // The payload is a JSON object wrapped as retClientInfo('...'), so the prefix and suffix
        // are stripped before parsing.
        val bare = JSONObject(awaitScript(activity, "javascript:retClientInfo")!!.removePrefix("javascript:retClientInfo('").removeSuffix("')"))
        assertEquals("", bare.getJSONObject("device").getString("deviceId"))
        assertEquals("com.garvatec.answer", bare.getJSONObject("app").getString("pkgName"))

        telephony.setDeviceId("860000000000001")
        telephony.setSimOperator("46001")
        bridge.getClientInfo()
        // Setting a new id shows the bridge reads it afresh instead of keeping the empty one.
        // Waiting until the script contains the id skips the earlier script.
        assertTrue(waitUntil { shadowWeb(activity).lastEvaluatedJavascript!!.contains("860000000000001") })
        val script = shadowWeb(activity).lastEvaluatedJavascript!!
        val info = JSONObject(script.removePrefix("javascript:retClientInfo('").removeSuffix("')"))
        val device = info.getJSONObject("device")
        assertEquals("a1b2c3d4e5f6", device.getString("andId"))
        assertEquals("860000000000001", device.getString("deviceId"))
        assertEquals("860000000000001", device.getString("imei"))
        val size = DeviceInfo.getScreenSize(app)
        assertEquals("${size[0]}*${size[1]}", device.getString("screenSize"))
        assertEquals("46001", device.getString("simOp"))
        assertEquals(Build.VERSION.RELEASE, device.getString("sysRelease"))
        assertEquals(Build.BRAND, device.getString("sysBrand"))
        assertEquals(Build.MODEL, device.getString("sysModel"))
        assertEquals(Build.MANUFACTURER, device.getString("manufacture"))
        val appInfo = info.getJSONObject("app")
        assertEquals("XS_YYB", appInfo.getString("channelId"))
        assertEquals(1, appInfo.getInt("verCode"))
        assertEquals("1.0", appInfo.getString("verName"))
        assertEquals("com.garvatec.answer", appInfo.getString("pkgName"))
    }

    @Test
    fun checkInstallNamesTheInstalledAppsOnly() {
        // With no listed package installed, no installedPkg script is expected within one second.
        bridge.checkInstall(arrayOf("com.example.absent"))
        assertFalse(waitUntil(1) { shadowWeb(activity).lastEvaluatedJavascript?.startsWith("javascript:installedPkg") == true })

        val info = PackageInfo()
        info.packageName = "com.example.quiz"
        info.applicationInfo = ApplicationInfo().apply { packageName = "com.example.quiz"; nonLocalizedLabel = "Quiz Helper" }
        shadowOf(app.packageManager).installPackage(info)
        bridge.checkInstall(arrayOf("com.example.absent", "com.example.quiz"))
        // Only installed packages appear, each mapped to its label, in a JSON object passed to
        // installedPkg.
        assertEquals("""javascript:installedPkg('{"com.example.quiz":"Quiz Helper"}')""", awaitScript(activity, "javascript:installedPkg"))
    }

    @Test
    fun pageHeadersGoWithLaterLoadsAndReloadsOfTheStartingUrl() {
        val web = webView(activity)
        // Headers arrive as a JSON object, and the malformed second call must leave t1 in place.
        bridge.webHeaderInfo("""{"X-Token":"t1"}""")
        bridge.webHeaderInfo("{bad")
        web.loadNetworkUrl("https://localhost/next")
        // Page headers are added alongside the Referer header on loadNetworkUrl.
        assertEquals(mapOf("Referer" to "https://app.sample-domain.example", "X-Token" to "t1"), shadowWeb(activity).lastAdditionalHttpHeaders)

        val client = shadowWeb(activity).webViewClient
        // onPageStarted records the starting URL. A later override request for that same URL is
        // then reloaded with the headers and reported as handled, while any other URL is left to
        // the web view.
        client.onPageStarted(web, "https://localhost/start", null)
        web.loadUrl("about:blank")
        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/start"))
        assertEquals("https://localhost/start", shadowWeb(activity).lastLoadedUrl)
        assertEquals("t1", shadowWeb(activity).lastAdditionalHttpHeaders["X-Token"])
        assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost/other"))
    }

    @Test
    fun exitAppKillsTheProcessAndExitsWithOne() {
        val exits = mutableListOf<Int>()
        // The security manager turns System.exit into a recorded status plus an exception, so the
        // JVM keeps running. It is removed in finally so that later tests run without it.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit $status")
            }
        })
        try {
            bridge.exitApp()
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // The test requires both the process kill and exit status 1.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertEquals(listOf(1), exits)
    }
}
