/*
 * Runs one app start by hand and prints what happens instead of asserting. It starts the
 * ApiStandIn, clears stored state, forces a domain pull, puts the device on Wi-Fi, then creates
 * the main screen from the launch.uri property or as if from the launcher. It prints the splash
 * and idle state before and after the countdown, then the URL and headers the web view loads and
 * the domain that gets stored. Unless the URI carries idle=1, it also prints the script handed to
 * the page and the package read from that script's apkPath.
 */
package com.garvatec.answer

import android.view.View
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.create
import com.garvatec.answer.AppTestSupport.goOnline
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.core.AnswerManager
import com.garvatec.answer.properties.PropertyStore
import com.garvatec.answer.stub.ApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the host's part as Android does when the icon or a deep link (-Dlaunch.uri) is tapped,
 * with the site's API stand-in up and the device on Wi-Fi, and prints what the screen shows.
 * Run with -Dtest=AppLauncher; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        ApiStandIn.start()
        clearStore()
        // Zero marks the domain as never pulled, so this start pulls it.
        PropertyStore.putLong("pull_domain_time", 0)
        goOnline(wifi = true)
        val uri = System.getProperty("launch.uri")?.takeIf { it.isNotBlank() }
        println("launch: ${uri ?: "launcher icon"}")
        val controller = create(uri)
        val activity = controller.get()
        fun splash() = if (activity.findViewById<View>(R.id.splash_layout).visibility == View.VISIBLE) "shown" else "gone"
        println("splash: ${splash()}, idle=${AnswerManager.isIdle()}")
        controller.start().resume().visible()
        waitUntil { !AnswerManager.isIdle() }
        println("after the countdown: splash ${splash()}, idle=${AnswerManager.isIdle()}")
        val web = shadowWeb(activity)
        println("web view loads: ${web.lastLoadedUrl}")
        println("with headers: ${web.lastAdditionalHttpHeaders}")
        waitUntil(30) { PropertyStore.getString("domain_url").isNotBlank() }
        println("stored domain_url: ${PropertyStore.getString("domain_url")}")
        if (uri?.contains("idle=1") != true) {
            waitUntil(30) { web.lastEvaluatedJavascript?.contains("isIdleState") == true }
            val script = web.lastEvaluatedJavascript
            println("page handed: $script")
            // The apkPath is cut out of the script's JSON text with a regex, undoing escaped
            // slashes.
            val apkPath = script?.let { Regex("\"apkPath\":\"(.*?)\"").find(it)?.groupValues?.get(1)?.replace("\\\\/", "/") }
            if (apkPath != null) {
                val archive = activity.packageManager.getPackageArchiveInfo(apkPath, 0)
                println("that APK: ${archive?.packageName}, versionCode ${archive?.versionCode}")
            }
        }
    }
}
