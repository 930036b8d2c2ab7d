/*
 * Checks how DomainChecker pulls the site domain from the ApiStandIn, stores it and uses it. setUp
 * clears stored state and sets pull_domain_time to 0 so that a pull is due. It also makes the
 * server answer with a local domain, goes online on Wi-Fi, and gives the device a readable device
 * id.
 */
package com.garvatec.answer

import android.Manifest
import com.garvatec.answer.AppTestSupport.app
import com.garvatec.answer.AppTestSupport.clearStore
import com.garvatec.answer.AppTestSupport.goOnline
import com.garvatec.answer.AppTestSupport.launch
import com.garvatec.answer.AppTestSupport.shadowWeb
import com.garvatec.answer.AppTestSupport.waitUntil
import com.garvatec.answer.core.comm.util.DeviceInfo
import com.garvatec.answer.core.domain.DomainChecker
import com.garvatec.answer.properties.PropertyStore
import com.garvatec.answer.stub.ApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DomainUpdateTest {

    private val api = ApiStandIn.start()

    @Before
    fun setUp() {
        clearStore()
        PropertyStore.putLong("pull_domain_time", 0)
        api.domain = "https://localhost"
        goOnline(wifi = true)
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(DeviceInfo.getTelephonyManager(app)).setDeviceId("860000000000001")
    }

    /**
     * Counts domain POSTs by their method-and-path text in api.requests.
     */
    private fun domainPosts() = api.requests.count { it == "POST /api/v1/app/domain" }

    @Test
    fun startPullsEncryptedDomainThatNextStartLoads() {
        // domainRequests is indexed from its earlier size, so the body read here is this launch's
        // request, which is checked field by field.
        val before = api.domainRequests.size
        launch("kxidt://open?idle=1")
        assertTrue(waitUntil { PropertyStore.getString("domain_url") == "https://localhost" })
        val sent = api.domainRequests[before]
        assertEquals("a1b2c3d4e5f6", sent.getString("androidid"))
        assertEquals("860000000000001", sent.getString("imei"))
        assertEquals(1, sent.getInt("ver_code"))
        assertEquals("com.garvatec.answer", sent.getString("pkg_name"))
        assertEquals("XS_YYB", sent.getString("channel_id"))
        assertEquals("https://localhost/x", DomainChecker.buildUrl("/x"))

        // The second launch reads the stored domain, so its URL and Referer use that domain, with
        // the deep link's info value appended.
        val next = launch("kxidt://open?info=abc&idle=1")
        assertEquals("https://localhost?channelId=XS_YYB&versionCode=1&pkg=com.garvatec.answer&info=abc", shadowWeb(next).lastLoadedUrl)
        assertEquals("https://localhost", shadowWeb(next).lastAdditionalHttpHeaders["Referer"])
    }

    @Test
    fun noPullWithinADayOfTheLast() {
        // 23 hours ago is inside one day, so no POST is expected. 25 hours ago is past it, so
        // exactly one is expected.
        PropertyStore.putLong("pull_domain_time", System.currentTimeMillis() - 23 * 3600 * 1000L)
        val before = domainPosts()
        DomainChecker.updateDomain(app)
        // The sleep leaves time for a pull that must not happen.
        Thread.sleep(500)
        assertEquals(before, domainPosts())

        PropertyStore.putLong("pull_domain_time", System.currentTimeMillis() - 25 * 3600 * 1000L)
        DomainChecker.updateDomain(app)
        assertTrue(waitUntil { PropertyStore.getString("domain_url").isNotBlank() })
        assertEquals(before + 1, domainPosts())
    }

    @Test
    fun domainThatFailsThePingIsNotStored() {
        // The answered domain cannot be reached. After the POST, the test expects nothing to be
        // stored for four seconds and buildUrl to keep the default domain.
        api.domain = "https://no-such-host.invalid"
        val before = domainPosts()
        DomainChecker.updateDomain(app)
        assertTrue(waitUntil { domainPosts() > before })
        assertFalse(waitUntil(4) { PropertyStore.getString("domain_url").isNotBlank() })
        assertEquals("https://app.sample-domain.example", DomainChecker.buildUrl(""))
    }
}
