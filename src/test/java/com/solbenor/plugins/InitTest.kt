package com.solbenor.plugins

import com.appsflyer.AppsFlyerLib
import com.lorvanor.sdk.GCCore
import com.solbenor.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Before
    fun start() {
        AndroidHost.start(null)
    }

    private fun signatureAnswered(): Boolean {
        val logged = AppsFlyerLib.getLoggedEvents().size
        AndroidHost.call("GC_InitSDK \$SERVER")
        assertEquals("1", AndroidHost.await("GoCross_InitCallback"))
        AndroidHost.settle()
        val check = AndroidHost.server.received.last { it.path == "/v1/auth/apk_signature" }
        assertEquals("com.solbenor.unity_android_plugin", check.headers["apk-pkgname"])
        val sha1 = MessageDigest.getInstance("SHA1").digest(AndroidHost.CERTIFICATE).joinToString(":") { "%02X".format(it) }
        assertEquals(sha1, check.headers["apk-signsha1"])
        return AppsFlyerLib.getLoggedEvents().drop(logged).any { it.name == "gcsdk_init_success" }
    }

    @Test
    fun initSdkStartsTheSdkAndPassesTheSignatureCheck() {
        assertTrue(signatureAnswered())
        assertEquals("9774d56d682e549c", GCCore.device.deviceId)
        assertEquals("1.0.0", GCCore.appVersion)
        assertEquals("JP", GCCore.region)
    }

    @Test
    fun aCertificateTheServerDidNotRegisterIsRefused() {
        AndroidHost.server.registeredSHA1 = "00:11"
        assertFalse(signatureAnswered())
    }
}
