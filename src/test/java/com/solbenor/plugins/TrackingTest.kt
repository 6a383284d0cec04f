/*
 * Checks analytics logging: gcsdk_first_open, GC_TrackData's "key|value|..." pairs sent to
 * AppsFlyer and Firebase, rejection of malformed pairs, and the guest-login events. The event logs
 * accumulate across calls, so each test takes a mark and counts only the events logged after it.
 */
package com.solbenor.plugins

import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.solbenor.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Before
    fun start() {
        AndroidHost.start(null)
    }

    private fun init() {
        AndroidHost.call("GC_InitSDK \$SERVER")
        AndroidHost.await("GoCross_InitCallback")
        // settle lets init's event logging finish before anything is counted.
        AndroidHost.settle()
    }

    /**
     * Events logged after the given count.
     */
    private fun logged(mark: Int) = AppsFlyerLib.getLoggedEvents().drop(mark)

    @Test
    fun firstOpenIsLoggedOnTheFirstStartOnly() {
        val mark = AppsFlyerLib.getLoggedEvents().size
        init()
        // A second init in the same test does not log gcsdk_first_open again.
        init()
        assertEquals(1, logged(mark).count { it.name == "gcsdk_first_open" })
    }

    @Test
    fun trackDataReachesAppsFlyerAndFirebase() {
        init()
        val mark = AppsFlyerLib.getLoggedEvents().size
        val firebase = FirebaseAnalytics.getLoggedEvents().size
        // "level|3|stage|2" gives the pairs level=3 and stage=2, and both libraries receive the
        // same values.
        AndroidHost.call("GC_TrackData LEVEL_UP level|3|stage|2")
        assertEquals(mapOf("level" to "3", "stage" to "2"), logged(mark).single { it.name == "LEVEL_UP" }.values)
        val params = FirebaseAnalytics.getLoggedEvents().drop(firebase).single { it.name == "LEVEL_UP" }.params
        assertEquals(listOf("3", "2"), listOf(params.getString("level"), params.getString("stage")))
    }

    @Test
    fun trackDataTakesKeyValuePairsOnly() {
        init()
        val mark = AppsFlyerLib.getLoggedEvents().size
        // "level|" is rejected and logs nothing, while '' logs the event with no values.
        AndroidHost.call("GC_TrackData LEVEL_UP level|")
        AndroidHost.call("GC_TrackData LEVEL_UP a|1|b|2")
        AndroidHost.call("GC_TrackData LEVEL_UP ''")
        AndroidHost.call("GC_TrackData LEVEL_UP c|3")
        // Four calls but only three events, since the malformed one is missing.
        assertEquals(listOf(mapOf("a" to "1", "b" to "2"), mapOf(), mapOf("c" to "3")),
            logged(mark).filter { it.name == "LEVEL_UP" }.map { it.values })
        // The tag must match exactly, including its two trailing spaces.
        assertTrue(ShadowLog.getLogsForTag("PlatformTool_GC_SDK  ").any { it.msg.contains("level|  is invalid") })
    }

    @Test
    fun guestLoginLogsItsCallAndSuccess() {
        init()
        val mark = AppsFlyerLib.getLoggedEvents().size
        AndroidHost.call("GC_GuestLogin")
        AndroidHost.await("GoCross_LoginSuccessCallBack")
        val events = logged(mark)
        // The call event is logged before the success event, and only success carries the login
        // type and the uuid.
        assertEquals(listOf("gcsdk_call_login", "gcsdk_login_success"), events.map { it.name })
        val id = AndroidHost.server.accounts.values.single().id
        assertEquals(mapOf("gc_login_type" to "guest", "gc_uuid" to id), events[1].values)
    }
}
