/*
 * String callback that logs gcsdk_logout_success with the UUID before clearing the login type and
 * stored token, then notifies the listener.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.GCCore

internal class LogoutSuccessHandler(private val listener: GCLogoutListener) : (String) -> Unit {
    override fun invoke(it: String) {
        GCCore.event?.addLog(hashMapOf(
            "gc_uuid" to GCAuth.getUUID()
        ), "gcsdk_logout_success")
        GCAuth.removeLoginType()
        GCAuth.deleteToken()
        listener.success()
    }
}
