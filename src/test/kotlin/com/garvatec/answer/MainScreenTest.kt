/*
 * Checks the main screen's start and back-key handling, and the path a crash takes to the page.
 * Each test starts from cleared stored state. With no pulled domain, the default domain is loaded
 * with channel, version and package query parameters, plus any deep-link info.
 */
package com.garvatec.answer

import android.view.KeyEvent
import android.view.View
import com.garvatec.answer.AppTestSupport.awaitScript
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.create
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.core.AnswerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = clearStore()

    @Test
    fun deepLinkLoadsSiteWithRefererBehindCountdownAndBackWalksHistory() {
        val controller = create("kxidt://open?info=abc&idle=1")
        val activity = controller.get()
        // Right after create, the splash shows and AnswerManager reports idle; the countdown only
        // runs out after resume.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash_layout).visibility)
        assertTrue(AnswerManager.isIdle())

        controller.start().resume().visible()
        assertTrue(waitUntil { !AnswerManager.isIdle() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_layout).visibility)

        val web = shadowWeb(activity)
        assertEquals("https://app.sample-domain.example?channelId=XS_YYB&versionCode=1&pkg=com.garvatec.answer&info=abc",
                web.lastLoadedUrl)
        assertEquals("https://app.sample-domain.example", web.lastAdditionalHttpHeaders["Referer"])

        // With two history entries, the first back key goes back in the web view. The second, with
        // nowhere left to go, is expected to finish the activity.
        web.pushEntryToHistory("https://app.sample-domain.example/a")
        web.pushEntryToHistory("https://app.sample-domain.example/b")
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launcherStartWithoutDeepLinkLoadsPlainUrl() {
        val activity = AppTestSupport.launch()
        assertEquals("https://app.sample-domain.example?channelId=XS_YYB&versionCode=1&pkg=com.garvatec.answer",
                shadowWeb(activity).lastLoadedUrl)
    }

    @Test
    fun uncaughtExceptionReachesPageAsError1000() {
        val activity = AppTestSupport.launch("kxidt://open?idle=1")
        // A crash on a plain thread goes through the installed crash handler and reaches the page
        // as error(1000, ...). Its stack trace names this test class.
        val thread = Thread { throw IllegalStateException("boom") }
        thread.start()
        thread.join()
        val script = awaitScript(activity, "javascript:error(1000")
        assertTrue(script, script!!.startsWith("javascript:error(1000, 'java.lang.IllegalStateException: boom"))
        assertTrue(script, script.contains("MainScreenTest"))
    }
}
