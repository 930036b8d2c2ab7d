package com.garvatec.answer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.garvatec.answer.core.common.view.AnswerWebView
import com.garvatec.answer.properties.PropertyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView

/** What the tests share: the host's part (network, device ids, the launch) and waiting on the app's threads. */
object AppTestSupport {

    val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Clears what PropertyStore, a Kotlin object, keeps from an earlier test of this JVM. The domain
     * counts as pulled just now, so only the tests that clear pull_domain_time pull it.
     */
    fun clearStore() {
        for (key in listOf("domain_url", "upgrade_info", "user_agent")) PropertyStore.putString(key, "")
        for (key in listOf("pull_upgrade_info_time", "check_upgrade_time")) PropertyStore.putLong(key, 0)
        PropertyStore.putLong("pull_domain_time", System.currentTimeMillis())
    }

    /** Forgets the WeChat API that AnswerManager, a Kotlin object, registered in an earlier test of this JVM. */
    fun forgetWeChat() {
        // Reads the lazy holder behind AnswerManager; reading value creates the instance if no
        // earlier test did.
        val delegate = com.garvatec.answer.core.AnswerManager::class.java.getDeclaredField("instance\$delegate")
        delegate.isAccessible = true
        val manager = (delegate.get(null) as Lazy<*>).value!!
        manager.javaClass.getDeclaredField("wxApiInstance").apply { isAccessible = true }.set(manager, null)
    }

    /** Brings the device online, on Wi-Fi or on mobile data. */
    fun goOnline(wifi: Boolean) {
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        // Connected and available, so the app sees a live network of the chosen type.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        // Also fixes ANDROID_ID, which the tests expect back as andId and androidid.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6")
    }

    /** Creates the main screen as the launcher, or with [uri] a deep link, starts it. */
    fun create(uri: String? = null): ActivityController<AnswerMainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).setClassName(app, AnswerMainActivity::class.java.name)
        // setAction returns the same intent, so data is set on it, now as ACTION_VIEW.
        if (uri != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(uri)
        // Only create() runs here. Callers drive start and resume themselves, so the splash can be
        // checked before the countdown runs.
        return Robolectric.buildActivity(AnswerMainActivity::class.java, intent).create()
    }

    /** The main screen shown, its countdown run out. */
    fun launch(uri: String? = null): AnswerMainActivity {
        val activity = create(uri).start().resume().visible().get()
        waitUntil { !com.garvatec.answer.core.AnswerManager.isIdle() }
        return activity
    }

    fun webView(activity: AnswerMainActivity): AnswerWebView = activity.findViewById(R.id.answer_webview_id)

    fun shadowWeb(activity: AnswerMainActivity): ShadowWebView = shadowOf(webView(activity))

    /** Runs the main looper until [done] holds, for work that the app does on its background threads. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        // Wall-clock deadline: the default 20 seconds gives 20,000 ms, checked about every 20 ms
        // plus the looper run.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks, so results posted back by background
            // threads can land.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // Returns false on timeout instead of failing, so callers can also assert that something
        // did not happen.
        return false
    }

    /** Waits for the page to be handed a script starting with [prefix]. */
    fun awaitScript(activity: AnswerMainActivity, prefix: String, seconds: Int = 20): String? {
        waitUntil(seconds) { shadowWeb(activity).lastEvaluatedJavascript?.startsWith(prefix) == true }
        // Returns the last script even when none matched in time, so a failing assertion shows
        // what was there.
        return shadowWeb(activity).lastEvaluatedJavascript
    }
}
