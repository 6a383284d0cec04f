/*
 * Holds the SDK's authentication state in a singleton and runs login, logout and bind checks
 * through one token-renewal path. init fetches remote configuration asynchronously and registers
 * an activity lifecycle listener. refreshToken sends the stored refresh token as the Authorization
 * header and, when needRefresh says so, fetches a new verify token that later calls reuse.
 * autoLogin, logout and checkBind all go through refreshToken and report to their listeners, and
 * autoLogin and logout also log analytics events.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.utils.AppStatusUtils

object GCAuth {
    internal var guid = getGUID()
    /**
     * Stays null until the config request succeeds and parses; a parse exception only logs and
     * leaves the previous value in place.
     */
    var remoteConfig: RemoteConfig? = null
    internal var refreshToken: Token? = getToken()
    var verifyToken = Token()
    val uuid: String
        get() = getUUID()

    fun init() {
        initRemoteConfig()
        AppStatusUtils.setListener(ActivityLifeCycleListener())
    }

    private fun initRemoteConfig() {
        Http.getAPIAsync(URL.CONFIG, null, { body ->
            try {
                remoteConfig = Klaxon().parse<RemoteConfig>(body)
            } catch(e: Exception) {
                Log.e("GCAuth", "getAuthConfig: ${e}")
            }
        }, remoteConfigErrorListener())
    }

    fun refreshToken(
        listener: (tokenResp: Token) -> Unit,
        errorListener: (err: Errors) -> Unit
    ) {
        // Copied into a local so the null check smart-casts; with no stored token the error
        // listener fires at once and no request is sent.
        val token = refreshToken
        if (token == null) {
            errorListener(Errors(GCError.TokenIsNull))
            return
        }
        val headers = mapOf("Authorization" to token.tokenType + " " + token.accessToken)
        // The result arrives in the HTTP callback only when renewal is needed; otherwise the
        // cached verifyToken is handed to the listener synchronously, on the caller's thread.
        if (needRefresh(verifyToken)) {
            Http.postAPIAsync(URL.TOKEN_REFRESH, null, headers, { body ->
                try {
                    val newToken = Klaxon().parse<Token>(body)
                    if (newToken == null) {
                        errorListener(Errors(GCError.JsonDecodeError))
                        return@postAPIAsync
                    }
                    // Caching the parsed token lets later calls skip the network until needRefresh
                    // asks again.
                    verifyToken = newToken
                    listener(newToken)
                } catch (e: Exception) {
                    errorListener(Errors(GCError.JsonDecodeError))
                }
            }, refreshTokenErrorListener(errorListener))
            return
        }
        listener(verifyToken)
    }

    fun autoLogin(listener: GCLoginListener) {
        GCCore.event?.addLog(null, "gcsdk_call_login")
        val loginType = getLoginType()
        refreshToken({ token ->
            listener.success(token, loginType)
            GCCore.event?.addLog(hashMapOf(
                "gc_login_type" to loginType,
                "gc_uuid" to getUUID()
            ), "gcsdk_login_success")
        }, { err ->
            listener.failed(err)
            GCCore.event?.addLog(hashMapOf(
                "gc_login_type" to loginType,
                "gc_login_err" to err.message
            ), "gcsdk_login_failed")
        })
    }

    fun logout(listener: GCLogoutListener) {
        GCCore.event?.addLog(null, "gcsdk_call_logout")
        refreshToken(logoutTokenListener(listener), { err ->
            listener.failed(err)
            GCCore.event?.addLog(hashMapOf(
                "gc_logout_err" to err.message
            ), "gcsdk_logout_failed")
        })
    }

    fun checkBind(listener: GCCheckBindListener) {
        refreshToken(checkBindTokenListener(listener), checkBindErrorListener(listener))
    }
}
