/*
 * Adapts a GCLogoutListener into an error callback that forwards the error, then logs
 * gcsdk_logout_failed with its message.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore

internal class LogoutFailedHandler(private val listener: GCLogoutListener) : (Errors) -> Unit {
    override fun invoke(err: Errors) {
        listener.failed(err)
        GCCore.event?.addLog(hashMapOf(
            "gc_logout_err" to err.message
        ), "gcsdk_logout_failed")
    }
}
