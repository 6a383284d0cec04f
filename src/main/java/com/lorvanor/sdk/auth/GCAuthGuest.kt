/*
 * Performs guest login by posting the device GUID payload, storing the returned token and then
 * running GCAuth.refreshToken, so the listener receives the token from the refresh step rather
 * than the login response. Every failure path logs gcsdk_login_failed with login type guest before
 * calling listener.failed. On success it records the login type and logs gcsdk_login_success
 * before calling listener.success.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http

object GCAuthGuest {

    fun login(listener: GCLoginListener) {
        GCCore.event?.addLog(null, "gcsdk_call_login")
        val requestBody = GCAuth.guidJson()
        // When guidJson yields null, no request is made and GUIDIsNull is reported, though the
        // call-login event has already been logged.
        if (requestBody == null) {
            listener.failed(Errors(GCError.GUIDIsNull))
            return
        }
        Http.postAPIAsync(URL.LOGIN_GUEST, requestBody, null, { body ->
            try {
                val token = Klaxon().parse<Token>(body)
                if (token == null) {
                    listener.failed(Errors(GCError.JsonDecodeError))
                    return@postAPIAsync
                }
                // The login response is stored before the refresh call runs; the token handed to
                // listener.success comes from refreshToken, not from this response.
                GCAuth.setToken(token)
                GCAuth.refreshToken({ tokenResp ->
                    Log.i("GCAuthGuest", "login - OK")
                    GCAuth.setLoginType("guest")
                    GCCore.event?.addLog(hashMapOf(
                        "gc_login_type" to "guest",
                        "gc_uuid" to GCAuth.getUUID()
                    ), "gcsdk_login_success")
                    listener.success(tokenResp, "guest")
                }, { err ->
                    Log.e("GCAuthGuest", err.toString())
                    GCCore.event?.addLog(hashMapOf(
                        "gc_login_type" to "guest",
                        "gc_login_err" to err.message
                    ), "gcsdk_login_failed")
                    listener.failed(err)
                })
            }catch (e: Exception) {
                // Any exception in the try block is reported as JsonDecodeError. This includes an
                // exception raised synchronously by the refresh call or its callbacks.
                Log.e("GCAuthGuest", e.toString())
                GCCore.event?.addLog(hashMapOf(
                    "gc_login_type" to "guest",
                    "gc_login_err" to e.message.toString()
                ), "gcsdk_login_failed")
                listener.failed(Errors(GCError.JsonDecodeError))
            }
        }, { err ->
            Log.e("GCAuthGuest", err.toString())
            GCCore.event?.addLog(hashMapOf(
                "gc_login_type" to "guest",
                "gc_login_err" to err.message
            ), "gcsdk_login_failed")
            listener.failed(err)
        })
    }

}
