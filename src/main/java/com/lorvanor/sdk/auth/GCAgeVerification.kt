/*
 * Starts age verification. With no configured URL the check counts as passed; otherwise the token
 * is refreshed first, and the success handler carries the listener, activity and URL forward.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import android.util.Log

object GCAgeVerification {
    fun showWebView(activity: Activity, listener: GCAgeVerificationListener) {
        val url = GCAuth.remoteConfig?.ageTypeURL ?: ""
        Log.d("GCAgeVerification", "showWebView - url: $url")

        if (url.isEmpty()) {
            listener.success()
            return
        }

        GCAuth.refreshToken(
            listener = GCAgeVerificationRefreshSuccess(listener, activity, url),
            errorListener = GCAgeVerificationRefreshFailure(listener)
        )
    }
}
