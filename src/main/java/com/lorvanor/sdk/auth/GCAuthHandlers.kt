/*
 * Builds the callbacks that auth requests hand to Http. The token listeners each make one
 * authorized request: logout POSTs to URL.LOGOUT, and check-bind GETs URL.CHECK_BIND and expects a
 * JSON array of strings. The error listeners either only log or log and pass the error on.
 * ActivityLifeCycleListener turns foreground and background changes into DataUpload.dau calls.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.utils.AppStatusUtils

/**
 * Token type and access token joined by a space: tokenType "Bearer" and accessToken "abc" give
 * "Bearer abc".
 */
internal fun authHeaders(token: Token) = mapOf("Authorization" to "${token.tokenType} ${token.accessToken}")

/**
 * Only logs; no caller hears of the failure.
 */
internal fun remoteConfigErrorListener(): (Errors) -> Unit = { err ->
    Log.e("GCAuth", "getAuthConfig: $err")
}

internal fun refreshTokenErrorListener(errorListener: (Errors) -> Unit): (Errors) -> Unit = { err ->
    Log.e("GCAuth", "refreshToken: $err")
    errorListener(err)
}

internal fun logoutTokenListener(listener: GCLogoutListener): (Token) -> Unit = { token ->
    Http.postAPIAsync(URL.LOGOUT, null, authHeaders(token), LogoutSuccessHandler(listener), LogoutFailedHandler(listener))
}

internal fun checkBindTokenListener(listener: GCCheckBindListener): (Token) -> Unit = { token ->
    Http.getAPIAsync(URL.CHECK_BIND, authHeaders(token), { body ->
        val linked = try {
            // A body that is not a JSON array of strings becomes JsonDecodeError instead of an
            // exception escaping the callback.
            Klaxon().parseArray<String>(body)
        } catch (e: Exception) {
            null
        }
        if (linked == null) listener.failed(Errors(GCError.JsonDecodeError)) else listener.success(linked)
    }, checkBindErrorListener(listener))
}

internal fun checkBindErrorListener(listener: GCCheckBindListener): (Errors) -> Unit = { err ->
    listener.failed(err)
}

/**
 * Reports the daily-active action each time the app comes to the foreground or goes to the background.
 */
internal class ActivityLifeCycleListener : AppStatusUtils.AppStatusListener {
    override fun onForeground() = DataUpload.dau("foreground")
    override fun onBackground() = DataUpload.dau("background")
}
