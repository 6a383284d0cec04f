/*
 * Robolectric tests of the account flow as the game sees it. Each test sends a command with
 * AndroidHost.call, waits on the named callback with AndroidHost.await, and checks the message
 * text against the account records in the host's server. Success answers are the token JSON
 * followed by | and a LoginWay name, and failures are an error name followed by | and the LoginWay
 * name. Two tests bypass the host: one builds tokens to check the refresh window, and one starts a
 * local HTTP server to map status codes to errors.
 */
package com.solbenor.plugins

import android.os.Looper
import com.auth0.android.jwt.JWT
import com.google.gson.JsonParser
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.auth.deleteToken
import com.lorvanor.sdk.auth.getUUID
import com.lorvanor.sdk.auth.needRefresh
import com.solbenor.example.AndroidHost
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun start() {
        AndroidHost.start(null)
    }

    /**
     * The dollar sign is escaped so Kotlin passes the literal text instead of interpolating a
     * variable.
     */
    private fun init(server: String = "\$SERVER") {
        AndroidHost.call("GC_InitSDK $server")
        AndroidHost.await("GoCross_InitCallback")
    }

    // The message the game gets for a guest login; all logins here come from one device, so one account.
    private fun guestLogin(): String {
        init()
        AndroidHost.call("GC_GuestLogin")
        return AndroidHost.await("GoCross_LoginSuccessCallBack")
    }

    /**
     * single() fails the test if the server holds zero accounts or more than one, which is how one
     * device, one account is checked.
     */
    private fun accountId() = AndroidHost.server.accounts.values.single().id

    @Test
    fun guestLoginSignsTheDeviceIntoOneAccount() {
        val answer = guestLogin()
        // substringBeforeLast cuts at the final |, so a | inside the token JSON stays intact.
        assertTrue(answer.endsWith("|Guest"))
        val token = JsonParser.parseString(answer.substringBeforeLast("|")).asJsonObject
        assertEquals("Bearer", token["tokenType"].asString)
        // The access token's JWT subject must be the server's account id.
        assertEquals(accountId(), JWT(token["accessToken"].asString).subject)
        // A second login must reuse the account, or accountId's single() would throw.
        guestLogin()
        assertEquals(accountId(), GCAuth.getUUID())
    }

    @Test
    fun getAccessTokenGivesAJwtOfTheAccount() {
        guestLogin()
        assertEquals(accountId(), JWT(AndroidHost.call("GC_GetAccessToken") as String).subject)
    }

    @Test
    fun getTokenGivesTheTokensJson() {
        val answer = guestLogin()
        assertEquals(answer.substringBeforeLast("|"), AndroidHost.call("GC_GetToken"))
    }

    @Test
    fun refreshTokenGivesTheAccessToken() {
        guestLogin()
        AndroidHost.call("GC_RefreshToken")
        // Example: a successful refresh answers 1| followed by the new access token, which
        // GC_GetAccessToken then also returns.
        assertEquals("1|" + AndroidHost.call("GC_GetAccessToken"), AndroidHost.await("GoCross_RefreshTokenCallBack"))
    }

    @Test
    fun checkAuthBindListsNoLinkForAGuest() {
        guestLogin()
        AndroidHost.call("GC_CheckAuthBind")
        // A guest has no linked providers, so the list is empty.
        assertEquals("", AndroidHost.await("GoCross_CheckAuthBindSuccessCallBack"))
    }

    @Test
    fun autoLoginUsesTheStoredToken() {
        guestLogin()
        AndroidHost.call("GC_AutoLogin")
        val answer = AndroidHost.await("GoCross_LoginSuccessCallBack")
        // Removing the stored token JSON must leave exactly |AutoLogin, so auto login answers with
        // the same token.
        assertEquals("|AutoLogin", answer.removePrefix(AndroidHost.call("GC_GetToken") as String))
    }

    @Test
    fun logoutEndsTheSession() {
        guestLogin()
        AndroidHost.call("GC_Logout")
        assertEquals("1", AndroidHost.await("GoCross_LogoutCallBack"))
        AndroidHost.call("GC_AutoLogin")
        // After logout no token is stored, so auto login fails with TokenIsNull.
        assertEquals("TokenIsNull|AutoLogin", AndroidHost.await("GoCross_LoginFailedCallBack"))
    }

    @Test
    fun backgroundAndForegroundReportDailyActive() {
        guestLogin()
        val dau = AndroidHost.server.accounts[accountId()]!!.dau
        // Only entries after the mark are compared. Each entry is an event name, then @ and a
        // suffix that is dropped.
        val mark = dau.size
        AndroidHost.run("!background")
        AndroidHost.run("!foreground")
        assertEquals(listOf("background", "foreground"), dau.drop(mark).map { it.substringBefore("@") })
    }

    @Test
    fun loginWithoutAServerFails() {
        // Nothing listens on loopback port 1, so the connection fails and must be reported as
        // ServerNoResponse.
        init("http://127.0.0.1:1")
        AndroidHost.call("GC_GuestLogin")
        assertEquals("ServerNoResponse|Guest", AndroidHost.await("GoCross_LoginFailedCallBack"))
    }

    @Test
    fun refreshTokenWithNoStoredTokenAsksNothing() {
        init()
        GCAuth.deleteToken()
        // Settling first lets work queued by init finish before the mark, so the count compares
        // only what the refresh call sends.
        AndroidHost.settle()
        val mark = AndroidHost.server.received.size
        AndroidHost.call("GC_RefreshToken")
        assertEquals("0|", AndroidHost.await("GoCross_RefreshTokenCallBack"))
        // With no stored token the answer is 0| and no request reaches the server.
        assertEquals(mark, AndroidHost.server.received.size)
    }

    @Test
    fun tokenNeedsRefreshWithinItsLastMinute() {
        val now = System.currentTimeMillis() / 1000
        // Builds a three-part JWT with a fixed header and signature around the given claims,
        // Base64url-encoded without padding as JWTs use.
        fun token(claims: String) =
            Token("Bearer", "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".c2ln")
        // Example: exp 61 s ahead lies outside the last minute, so no refresh; exp 60 s ahead lies
        // inside it. A missing exp or an empty Token also needs a refresh.
        assertFalse(GCAuth.needRefresh(token("{\"exp\":${now + 61}}")))
        assertTrue(GCAuth.needRefresh(token("{\"exp\":${now + 60}}")))
        assertTrue(GCAuth.needRefresh(token("{}")))
        assertTrue(GCAuth.needRefresh(Token()))
    }

    @Test
    fun httpStatusesMapToErrors() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path names the status, so /404 answers 404. Only 401 returns a JSON error body;
        // every other status returns plain oops.
        http.createContext("/") { exchange ->
            val status = exchange.requestURI.path.drop(1).toInt()
            val body = (if (status == 401) "{\"message\":\"denied\",\"code\":7}" else "oops").toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        GCCore.apiBaseURL = "http://127.0.0.1:${http.address.port}"
        fun ask(status: Int): String? {
            var answer: String? = null
            Http.getAPIAsync("/$status", null, { answer = "ok $it" }, { answer = "${it.error} ${it.message} ${it.code}" })
            // Idles the main looper up to 501 times, 10 ms apart (about 5 s), so callbacks posted
            // there run until one sets answer.
            for (i in 0..500) if (answer == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
            return answer
        }
        // The expected strings trace the mapping. A 2xx passes the body, 404 gives HttpFailure
        // with a fixed message, and 503 gives ServerNoResponse. 401 takes message and code from
        // the JSON body, and other codes give HttpUnknownError with the raw body.
        assertEquals("ok oops", ask(201))
        assertEquals("HttpFailure 404 Error 0", ask(404))
        assertEquals("ServerNoResponse server is down 0", ask(503))
        assertEquals("HttpFailure denied 7", ask(401))
        assertEquals("HttpUnknownError oops 0", ask(418))
        http.stop(0)
    }
}
