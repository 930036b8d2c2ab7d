/*
 * Checks how the main screen's web view and its clients handle external link schemes, popup
 * windows, scroll-to-bottom, geolocation prompts, and SSL and load errors. setUp clears stored
 * state and launches with idle=1. Each test then calls the shadow's WebViewClient or
 * WebChromeClient directly, as the web engine would, and reads the outcome from the shadow or the
 * activity.
 */
package com.garvatec.answer

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebView
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.webView
import com.garvatec.answer.core.common.view.CustomWebView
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

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private lateinit var activity: AnswerMainActivity
    private lateinit var web: WebView

    @Before
    fun setUp() {
        clearStore()
        activity = launch("kxidt://open?idle=1")
        web = webView(activity)
    }

    @Test
    fun nonHttpLinkOpensTheAppThatResolvesItAndIsConsumedOtherwise() {
        val client = shadowWeb(activity).webViewClient
        // When nothing on the device can open the scheme, the link is still consumed and no
        // activity starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/none"))
        assertNull(shadowOf(activity).nextStartedActivity)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/start"))
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.pay"; name = "Pay" } }
        // Registering a resolver for this exact view intent makes the same link open that app,
        // with FLAG_ACTIVITY_NEW_TASK set.
        shadowOf(app.packageManager).addResolveInfoForIntent(link, handler)
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/start"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(link.data, started.data)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun popupWindowLoadsInThisViewWithTheHeaders() {
        // The transport and message act as the engine asking for a new window. The popup's first
        // URL must then load in the main web view, with the Referer header.
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowWeb(activity).webChromeClient.onCreateWindow(web, false, true, message))
        val popup = transport.webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://localhost/popup")
        assertEquals("https://localhost/popup", shadowWeb(activity).lastLoadedUrl)
        assertEquals("https://app.sample-domain.example", shadowWeb(activity).lastAdditionalHttpHeaders["Referer"])
    }

    @Test
    fun scrollBottomIsReadAtTheEndOfThePageOnly() {
        // Content height and scale are fixed, so the page spans 1000 × 2 = 2000 pixels. The test
        // expects scrollY 1500 plus the 500-pixel height (2000) to count as the bottom, while 1000
        // plus 500 does not.
        val page = object : CustomWebView(activity) {
            override fun getContentHeight() = 1000
            @Deprecated("WebView's own") override fun getScale() = 2f
        }
        page.bottom = 500
        page.scrollY = 1500
        assertTrue(page.isScrollBottom())
        page.scrollY = 1000
        assertFalse(page.isScrollBottom())
    }

    @Test
    fun geolocationPromptAllowsOnOkAndDeniesOnCancelOrDismiss() {
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        val chrome = shadowWeb(activity).webChromeClient
        // The three passes press OK, press Cancel, and cancel the dialog; null stands for
        // cancelling without a button.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, null)) {
            chrome.onGeolocationPermissionsShowPrompt("https://localhost", callback)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (button == null) dialog.cancel() else dialog.getButton(button).performClick()
            // Idling the main looper delivers the dialog's click and cancel messages before the
            // next prompt.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun sslErrorsAreCancelledLoadErrorsStopAndFinishedPagesUnblockImages() {
        val client = shadowWeb(activity).webViewClient
        var cancelled = false
        // proceed throws, so any attempt to accept the bad certificate fails the test.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = throw AssertionError("proceeded")
        }
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("localhost", "stand-in", "2026-01-01", "2036-01-01")
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://localhost"))
        assertTrue(cancelled)

        // isInErrorPage is a private field of the web view's superclass, so it is read by
        // reflection.
        val errorFlag = web.javaClass.superclass.getDeclaredField("isInErrorPage").apply { isAccessible = true }
        client.onPageStarted(web, "https://localhost/p", null)
        // Network images are blocked while a page loads and must be unblocked once it finishes.
        assertTrue(web.settings.blockNetworkImage)
        @Suppress("DEPRECATION")
        client.onReceivedError(web, -2, "host lookup", "https://localhost/p")
        assertTrue(errorFlag.getBoolean(web))
        // A new page start clears the error flag that onReceivedError set.
        client.onPageStarted(web, "https://localhost/q", null)
        assertFalse(errorFlag.getBoolean(web))
        client.onPageFinished(web, "https://localhost/q")
        assertFalse(web.settings.blockNetworkImage)
    }
}
