/*
 * Checks Google and LINE sign-in and account binding against the fake server. told runs a job,
 * optionally feeds back a sign-in result built from an answer string, and waits for the named
 * callback. linkedOf parses the token from a login message, finds the server account by the JWT
 * subject and returns that account's linked identities. Setup inits the SDK before every test, and
 * unique tokens keep each test's accounts apart.
 */
package com.solbenor.plugins

import android.content.Intent
import com.auth0.android.jwt.JWT
import com.lorvanor.sdk.auth.Token
import com.solbenor.example.AndroidHost
import json.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun start() {
        AndroidHost.start(null)
        AndroidHost.call("GC_InitSDK \$SERVER")
        AndroidHost.await("GoCross_InitCallback")
    }

    /** Calls the job; with an answer ("<resultCode> [extra=value ...]") the sign-in screen gives it back. */
    private fun told(method: String, job: String, answer: String? = null): String {
        AndroidHost.call(job)
        if (answer != null) {
            // For example, "-1 id_token=g-1" gives result code -1 and the extra id_token "g-1".
            val words = answer.split(" ")
            val data = Intent()
            // Each word is split at its first '='; a word without '=' becomes both key and value,
            // and "id_token=" gives an empty value.
            words.drop(1).forEach { data.putExtra(it.substringBefore("="), it.substringAfter("=")) }
            AndroidHost.result(words[0].toInt(), data)
        }
        return AndroidHost.await(method)
    }

    private fun linkedOf(login: String, way: String): Map<String, String> {
        // A login message is the token JSON, then '|', then the login way.
        assertEquals(way, login.substringAfter("|"))
        val token = JsonUtil.fromJson(login.substringBefore("|"), Token::class.java) as Token
        // The !! fails if no account matches the token's subject.
        return AndroidHost.server.accounts[JWT(token.accessToken).subject]!!.linked
    }

    /**
     * The nanoTime suffix makes each token differ from every earlier one.
     */
    private fun unique(prefix: String) = prefix + System.nanoTime()

    @Test
    fun googleLoginSignsInTheAccountOfTheIdTokenAfterAnotherLogin() {
        // A guest login comes first, yet the Google login still lands on the id token's account.
        told("GoCross_LoginSuccessCallBack", "GC_GuestLogin")
        val idToken = unique("g-")
        val login = told("GoCross_LoginSuccessCallBack", "GC_GoogleLogin", "-1 id_token=$idToken")
        assertEquals(idToken, linkedOf(login, "Google")["google"])
    }

    @Test
    fun lineLoginSignsInTheAccountOfTheAccessToken() {
        val accessToken = unique("l-")
        val login = told("GoCross_LoginSuccessCallBack", "GC_LineLogin", "-1 access_token=$accessToken")
        assertEquals(accessToken, linkedOf(login, "Line")["line"])
    }

    private fun bindListAndUnbind(type: String, job: String, extra: String) {
        told("GoCross_LoginSuccessCallBack", "GC_GuestLogin")
        // Bind answers the type, the check lists bound types joined by '|', unbind answers the
        // type again, and the list is then empty.
        assertEquals(type, told("GoCross_AuthBindSuccessCallBack", "GC_BindAuth$job", "-1 $extra=${unique(type)}"))
        assertEquals(listOf(type), told("GoCross_CheckAuthBindSuccessCallBack", "GC_CheckAuthBind").split("|"))
        assertEquals(type, told("GoCross_AuthUnBindSuccessCallBack", "GC_UnBindAuth$job"))
        assertEquals("", told("GoCross_CheckAuthBindSuccessCallBack", "GC_CheckAuthBind"))
    }

    @Test
    fun lineBindLinksTheGuestAccountAndUnbindRemovesIt() = bindListAndUnbind("line", "Line", "access_token")

    @Test
    fun googleBindLinksTheGuestAccountAndUnbindRemovesIt() = bindListAndUnbind("google", "Google", "id_token")

    @Test
    fun googleResultsWithoutAnIdTokenCancelOrFail() {
        // Result code 0 cancels a login, while a bind reports a GoogleApiException carrying
        // "12501: ".
        assertEquals("LoginCancel|Google", told("GoCross_LoginFailedCallBack", "GC_GoogleLogin", "0"))
        told("GoCross_LoginSuccessCallBack", "GC_GuestLogin")
        assertEquals("google|{\"error\":\"GoogleApiException\",\"message\":\"12501: \",\"code\":0}",
            told("GoCross_AuthBindFailedCallBack", "GC_BindAuthGoogle", "0"))
        // A result with an empty id_token is reported as GoogleTokenIsNull.
        assertEquals("google|{\"error\":\"GoogleTokenIsNull\",\"message\":\"GoogleTokenIsNull\",\"code\":0}",
            told("GoCross_AuthBindFailedCallBack", "GC_BindAuthGoogle", "-1 id_token="))
    }

    @Test
    fun lineResultsWithoutAnAccessTokenCancelOrFail() {
        assertEquals("LoginCancel|Line", told("GoCross_LoginFailedCallBack", "GC_LineLogin", "0"))
        // An error_message extra turns the cancel into LoginFailed, both for login and for bind.
        assertEquals("LoginFailed|Line", told("GoCross_LoginFailedCallBack", "GC_LineLogin", "0 error_message=denied"))
        told("GoCross_LoginSuccessCallBack", "GC_GuestLogin")
        assertEquals("line|{\"error\":\"LoginCancel\",\"message\":\"LoginCancel\",\"code\":0}",
            told("GoCross_AuthBindFailedCallBack", "GC_BindAuthLine", "0"))
        assertEquals("line|{\"error\":\"LoginFailed\",\"message\":\"LoginFailed\",\"code\":0}",
            told("GoCross_AuthBindFailedCallBack", "GC_BindAuthLine", "0 error_message=denied"))
    }
}
