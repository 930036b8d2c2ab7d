/*
 * Drives the app's upgrade flow against ApiStandIn: the update check at launch, its throttling
 * through times kept in PropertyStore, the APK download under filesDir/apk, the SHA-256 check, and
 * the hand-off. The result goes either to the page through javascript:isIdleState or to the
 * package installer. On Wi-Fi a newer version is fetched without asking and reported to the page.
 * Off Wi-Fi a dialog asks first, and update_type 1 brings up a dialog that cannot be cancelled.
 * cacheInfo seeds the store as an earlier pull would, so a test can act on known info without a
 * server answer.
 */
package com.garvatec.answer

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.awaitScript
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.goOnline
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.core.comm.util.FileHasher
import com.garvatec.answer.properties.PropertyStore
import com.garvatec.answer.stub.ApiStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    /**
     * ApiStandIn.start returns the single server of the JVM, so requests also holds entries from
     * earlier tests. Tests therefore compare counts taken before and after a launch.
     */
    private val api = ApiStandIn.start()
    /**
     * The URL ApiStandIn builds for a request whose Host is localhost, so cached info names the
     * file the server really serves.
     */
    private val apkUrl = "https://localhost/files/update.apk"

    /** Where the upgrade downloads the APK of the stand-in at [host]. */
    private fun downloadPath(host: String = "localhost") =
            File(app.filesDir, "apk/${"https://$host/files/update.apk".hashCode()}").path

    @Before
    fun setUp() {
        clearStore()
        // Resets the domain the server hands out, since other tests share the same server object.
        api.domain = "https://localhost"
    }

    /**
     * Counts by prefix because the query carries the app's channel, version and package.
     */
    private fun updateChecks() = api.requests.count { it.startsWith("GET /api/v1/app/update?") }

    /** Upgrade info as cached by an earlier pull, with the pulls throttled. */
    private fun cacheInfo(versionCode: Int, sha256: String, updateType: Int = 2) {
        val info = JSONObject().put("version_code", versionCode).put("version_name", "$versionCode.0")
                .put("download_url", apkUrl).put("sha256", sha256).put("update_type", updateType)
        PropertyStore.putString("upgrade_info", info.toString())
        // A pull time of now is within the throttle window, so the launch acts on this cached info
        // instead of pulling.
        PropertyStore.putLong("pull_upgrade_info_time", System.currentTimeMillis())
    }

    @Test
    fun onWifiNewerVersionIsDownloadedVerifiedAndHandedToThePage() {
        goOnline(wifi = true)
        val before = updateChecks()
        val activity = launch()
        val script = awaitScript(activity, "javascript:isIdleState(")!!
        assertEquals(before + 1, updateChecks())
        assertTrue(api.requests.any { it.startsWith("GET /api/v1/app/update?channel_id=XS_YYB&version_code=1&version_name=1.0&pkg_name=com.garvatec.answer") })
        // The page gets the JSON inside single quotes with backslashes doubled. The wrapper is
        // stripped and the doubling undone before parsing.
        val json = JSONObject(script.removePrefix("javascript:isIdleState('").removeSuffix("')").replace("\\\\", "\\"))
        assertEquals(101, json.getInt("type"))
        // ApiStandIn builds download_url from the Host header of the update call, so the hashed
        // URL names the host the check went to. A verified download ends up at that path plus "_"
        // and the version name, "_2.0" here.
        assertEquals("${downloadPath("app.sample-domain.example")}_2.0", json.getString("apkPath"))
        // Reading versionCode from the archive itself shows the handed-on file is the served APK,
        // not just a path.
        assertEquals(2, app.packageManager.getPackageArchiveInfo(json.getString("apkPath"), 0)!!.versionCode)
        assertEquals(2, JSONObject(PropertyStore.getString("upgrade_info")).getInt("version_code"))
    }

    @Test
    fun offWifiDialogUpgradeDownloadsBehindProgressAndOpensInstaller() {
        goOnline(wifi = false)
        val activity = launch()
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted, so the ProgressDialog is up
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)

        var started: Intent? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so the lambda keeps the
        // one it finds.
        assertTrue(waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("${downloadPath("app.sample-domain.example")}_2.0", started!!.data!!.path)
        // Going to the installer does not also report the download to the page.
        assertTrue(shadowWeb(activity).lastEvaluatedJavascript?.startsWith("javascript:isIdleState") != true)
    }

    @Test
    fun offWifiDialogCancelDoesNothing() {
        goOnline(wifi = false)
        val activity = launch()
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // A condition that never holds just waits out the limit, giving background work time to
        // act had the cancel not stopped it.
        waitUntil(1) { false }
        assertTrue(ShadowDialog.getLatestDialog() !is ProgressDialog)
        assertTrue(!dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!File(downloadPath()).exists())
    }

    @Test
    fun wrongSha256DeletesTheDownloadAndHandsNothingOn() {
        goOnline(wifi = true)
        // The cached sha256 is not the digest of the served APK, so verification must fail after
        // the download.
        cacheInfo(2, "0".repeat(64))
        val downloads = api.requests.count { it == "GET /files/update.apk" }
        val activity = launch()
        assertTrue(waitUntil { api.requests.count { it == "GET /files/update.apk" } > downloads })
        // The unverified download is deleted, and no "_2.0" file is made from it.
        assertTrue(waitUntil { !File(downloadPath()).exists() })
        waitUntil(1) { false }
        assertTrue(!File("${downloadPath()}_2.0").exists())
        assertTrue(shadowWeb(activity).lastEvaluatedJavascript?.startsWith("javascript:isIdleState") != true)
    }

    @Test
    fun packageVerifiedOnEarlierRunOpensInstallerAtOnce() {
        goOnline(wifi = true)
        // stub.dir holds the files ApiStandIn serves. Copying the APK to the "_2.0" path with its
        // real digest cached looks like a download verified on an earlier run.
        val apk = File(System.getProperty("stub.dir"), "files/update.apk")
        cacheInfo(2, FileHasher.computeSha256(apk)!!)
        File(downloadPath()).parentFile!!.mkdirs()
        apk.copyTo(File("${downloadPath()}_2.0"), overwrite = true)
        val activity = launch()
        var started: Intent? = null
        assertTrue(waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        assertEquals("${downloadPath()}_2.0", started!!.data!!.path)
    }

    @Test
    fun forcedUpdateAsksInADialogThatCannotBeCancelledThenDownloadsAndInstalls() {
        goOnline(wifi = true)
        cacheInfo(2, FileHasher.computeSha256(File(System.getProperty("stub.dir"), "files/update.apk"))!!, updateType = 1)
        val activity = launch()
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需要更新到新版本才能正常使用", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        assertTrue(waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        assertEquals("${downloadPath()}_2.0", started!!.data!!.path)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the installer is started, no progress dialog is left showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })
    }

    @Test
    fun sameVersionClearsCachedInfo() {
        goOnline(wifi = true)
        // Version code 1 is what the app itself sends in its update query, so the info offers
        // nothing newer and is cleared.
        cacheInfo(1, "")
        launch()
        assertTrue(waitUntil { PropertyStore.getString("upgrade_info").isBlank() })
    }

    /**
     * Worked times: a pull 7 h ago is under 8 h, so no request is made. A pull 9 h ago with a
     * check 3 h ago is still held back by the 4 h check limit. Only with the check 5 h ago does
     * one request reach the server.
     */
    @Test
    fun pullsAreThrottledEightHoursAfterAPullAndFourAfterACheck() {
        goOnline(wifi = true)
        val hour = 3600 * 1000L
        val before = updateChecks()
        cacheInfo(1, "")
        PropertyStore.putLong("pull_upgrade_info_time", System.currentTimeMillis() - 7 * hour)
        launch()
        assertTrue(waitUntil { PropertyStore.getString("upgrade_info").isBlank() })

        cacheInfo(1, "")
        PropertyStore.putLong("pull_upgrade_info_time", System.currentTimeMillis() - 9 * hour)
        PropertyStore.putLong("check_upgrade_time", System.currentTimeMillis() - 3 * hour)
        launch()
        assertTrue(waitUntil { PropertyStore.getString("upgrade_info").isBlank() })
        assertEquals(before, updateChecks())

        PropertyStore.putLong("check_upgrade_time", System.currentTimeMillis() - 5 * hour)
        val activity = launch()
        assertTrue(awaitScript(activity, "javascript:isIdleState")!!.startsWith("javascript:isIdleState"))
        assertEquals(before + 1, updateChecks())
    }

    @Test
    fun idleDeepLinkSkipsTheCheck() {
        goOnline(wifi = true)
        // A pull time of 0 counts as elapsed, so the domain pull is forced; that the domain
        // arrives shows the launch ran its network work.
        PropertyStore.putLong("pull_domain_time", 0)
        val before = updateChecks()
        launch("kxidt://open?idle=1")
        assertTrue(waitUntil { PropertyStore.getString("domain_url").isNotBlank() })
        assertEquals(before, updateChecks())
    }

    @Test
    fun sha256KeepsLeadingZeros() {
        val file = File(app.filesDir, "apk-3").apply { writeText("apk-3") }
        val hash = FileHasher.computeSha256(file)!!
        assertEquals(64, hash.length)
        // The expected digest begins with a zero digit. A hex conversion that dropped leading
        // zeros would give fewer than 64 characters and fail both checks.
        assertTrue(hash, hash.startsWith("04d7f0705c36"))
    }
}
