/*
 * Checks SDK start-up against the fake server: GC_InitSDK, the headers of the APK-signature check,
 * and the AppsFlyer success event. It also checks that a broken bundled config JSON leaves
 * LocalConfig at its defaults. Finally, it checks that HttpOnRequestCallback reads a response body
 * off the main thread and delivers the result on the main looper. signatureAnswered is shared by
 * two tests, which differ only in the SHA1 the server has registered.
 */
package com.solbenor.plugins

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.os.NetworkOnMainThreadException
import com.appsflyer.AppsFlyerLib
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.HttpOnRequestCallback
import com.lorvanor.sdk.LocalConfig
import com.solbenor.example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Before
    fun start() {
        AndroidHost.start(null)
    }

    /**
     * The event log accumulates across calls, so its size is taken first and only events logged
     * during this init are searched for gcsdk_init_success.
     */
    private fun signatureAnswered(): Boolean {
        val logged = AppsFlyerLib.getLoggedEvents().size
        AndroidHost.call("GC_InitSDK \$SERVER")
        // The init callback answers "1" even when the certificate is refused, so that answer alone
        // says nothing about the signature check.
        assertEquals("1", AndroidHost.await("GoCross_InitCallback"))
        // settle lets the signature request run before the server log is read.
        AndroidHost.settle()
        // last picks the most recent request to that path, the one this init made.
        val check = AndroidHost.server.received.last { it.path == "/v1/auth/apk_signature" }
        assertEquals("com.solbenor.unity_android_plugin", check.headers["apk-pkgname"])
        // The expected header is the certificate's SHA1 written as uppercase hex pairs joined by
        // ':'; for example, bytes 0x0A and 0xFF give "0A:FF".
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
        // A registered value that differs from the certificate's digest makes the check fail, and
        // no success event is logged.
        AndroidHost.server.registeredSHA1 = "00:11"
        assertFalse(signatureAnswered())
    }

    @Test
    fun aMalformedConfigFallsBackToTheDefaults() {
        // A throwaway APK whose assets/gocross-sdk.json holds truncated JSON.
        val apk = File.createTempFile("config", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/gocross-sdk.json"))
            it.write("{ \"key\": ".toByteArray())
        }
        // The ContextWrapper below serves this AssetManager from getAssets, so GCCore.init reads
        // the broken file in place of the app's own.
        val assets = AssetManager()
        assets.addAssetPath(apk.path)
        GCCore.init(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        })
        // Equality with a freshly constructed LocalConfig shows that every field kept its default.
        assertEquals(LocalConfig(), GCCore.localConfig)
    }

    @Test
    fun anAnswerIsReadOnOkHttpsThreadAndHandedToTheMainLooper() {
        // A device refuses network reads on the main thread.
        val body = object : ForwardingSource(Buffer().writeUtf8("{\"ok\":1}")) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                // The body can only be read off the main looper; reading it there throws.
                if (Looper.myLooper() == Looper.getMainLooper()) throw NetworkOnMainThreadException()
                return super.read(sink, byteCount)
            }
        }.buffer().asResponseBody()
        val request = Request.Builder().url("http://127.0.0.1/").build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body).build()
        var answered: String? = null
        // Both handlers write into answered, and the assertion expects the body text itself.
        val callback = HttpOnRequestCallback({ answered = it.toString() }) { answered = it }
        // onResponse runs on a separate thread, which is joined, so the body is read off the main
        // looper.
        Thread { callback.onResponse(Http.okHttpClient.newCall(request), response) }.apply { start(); join() }
        // answered is only set once the work posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{\"ok\":1}", answered)
    }
}
