/*
 * Checks small rules of the app's helpers under Robolectric. These cover PropertyStore fallbacks,
 * DesCipher round trips, URL and intent checks, TimeUtils intervals, the main page's resize when
 * the display shrinks, and ScreenScaler. Tests that read PropertyStore call clearStore first, so
 * values written by other tests do not leak in.
 */
package com.garvatec.answer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.core.comm.util.DesCipher
import com.garvatec.answer.core.comm.util.DeviceInfo
import com.garvatec.answer.core.comm.util.ScreenScaler
import com.garvatec.answer.core.comm.util.TimeUtils
import com.garvatec.answer.core.comm.util.UrlUtils
import com.garvatec.answer.properties.PropertyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun propertyStoreWriteKeepsOtherKeysAndLongFallsBack() {
        clearStore()
        PropertyStore.putString("domain_url", "https://localhost")
        PropertyStore.putLong("pull_domain_time", 42)
        assertEquals("https://localhost", PropertyStore.getString("domain_url"))
        assertEquals(42, PropertyStore.getLong("pull_domain_time", 7))
        // A key first written as a long and then overwritten with blank or non-numeric text reads
        // back as the given default, 7 here, rather than failing. A key never written gives the
        // default too.
        PropertyStore.putString("pull_domain_time", "")
        assertEquals(7, PropertyStore.getLong("pull_domain_time", 7))
        PropertyStore.putString("pull_domain_time", "soon")
        assertEquals(7, PropertyStore.getLong("pull_domain_time", 7))
        assertEquals(7, PropertyStore.getLong("never_written", 7))
    }

    @Test
    fun desCipherRoundTripsAndHandsBackWhatItCannotDecrypt() {
        val secret = DesCipher.encrypt("""{"domain":"https://localhost"}""")
        assertNotEquals("""{"domain":"https://localhost"}""", secret)
        assertEquals("""{"domain":"https://localhost"}""", DesCipher.decrypt(secret))
        // Text that does not decrypt comes back unchanged. ApiStandIn's domain handler relies on
        // this, treating an unchanged result as data that was never encrypted.
        assertEquals("plain text", DesCipher.decrypt("plain text"))
        assertEquals("", DesCipher.encrypt(""))
    }

    @Test
    fun urlRules() {
        // The scheme test ignores case, and an empty URL counts as non-HTTP.
        assertFalse(UrlUtils.isNonHttpUrl("HTTPS://localhost"))
        assertFalse(UrlUtils.isNonHttpUrl("http://localhost"))
        assertTrue(UrlUtils.isNonHttpUrl("weixin://dl"))
        assertTrue(UrlUtils.isNonHttpUrl(""))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("quiz://x"))
        assertFalse(UrlUtils.canResolveIntent(app, intent))
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example"; name = "X" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, handler)
        assertTrue(UrlUtils.canResolveIntent(app, intent))
    }

    @Test
    fun intervalElapsesWhenUnsetOrPastInEitherDirection() {
        val now = System.currentTimeMillis()
        val hour = 3600 * 1000L
        // Worked with a one-hour interval: a start of 0 counts as never set and so has elapsed.
        // Half an hour ago has not elapsed, two hours ago has, and two hours ahead also has, so a
        // clock set back does not block the next run. A zero interval has always elapsed.
        assertTrue(TimeUtils.isIntervalElapsed(0, hour))
        assertFalse(TimeUtils.isIntervalElapsed(now - hour / 2, hour))
        assertTrue(TimeUtils.isIntervalElapsed(now - 2 * hour, hour))
        assertTrue(TimeUtils.isIntervalElapsed(now + 2 * hour, hour))
        assertTrue(TimeUtils.isIntervalElapsed(now, 0))
    }

    @Test
    fun keyboardOverAQuarterShrinksContentAndASmallerStripRestoresIt() {
        clearStore()
        val activity = launch("kxidt://open?idle=1")
        val content = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        val total = content.rootView.height
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())

        // Shrinking the display by a third, which is more than a quarter, sets the content height
        // to the smaller height, so 1200 becomes 800. A strip of a fifth, 240 of 1200, is under a
        // quarter, so the content goes back to the full 1200.
        display.setHeight(total - total / 3)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(total - total / 3, content.layoutParams.height)

        display.setHeight(total - total / 5)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(total, content.layoutParams.height)
    }

    @Test
    fun screenScalesFromA720WideDesign() {
        val size = DeviceInfo.getScreenSize(app)
        val width = minOf(size[0], size[1])
        // ScreenScaler maps 720 design units onto the shorter screen side. So scale(720) equals
        // that side, and scale(100) is side/720*100 truncated, for example 150 on a 1080-wide
        // screen.
        assertEquals(width, ScreenScaler.scale(app, 720))
        assertEquals((width / 720f * 100).toInt(), ScreenScaler.scale(app, 100))
    }
}
