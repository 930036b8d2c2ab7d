/*
 * Checks that the bridge's idleState call with type 101 and an apkPath opens the package installer
 * on that file. It also checks that nothing starts when the file does not exist. The APK is a
 * plain text file, since only its path is checked.
 */
package com.garvatec.answer

import android.content.Intent
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.core.common.view.AnswerWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IdleInstallTest {

    @Test
    fun pageIdleStateOpensInstallerForThatApkAndNothingForAMissingOne() {
        clearStore()
        val bridge = shadowWeb(launch("kxidt://open?idle=1")).getJavascriptInterface("kxidt") as AnswerWebView.JsBridge
        val apk = File(app.filesDir, "ready.apk").apply { writeText("apk") }

        bridge.idleState("""{"type":101,"apkPath":"${apk.path}"}""")
        // nextStartedActivity is read from the application, where the install intent is expected.
        // Reading it also removes it, so the second check sees only what follows.
        val started: Intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals(apk.path, started.data!!.path)

        bridge.idleState("""{"type":101,"apkPath":"${apk.path}.gone"}""")
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
