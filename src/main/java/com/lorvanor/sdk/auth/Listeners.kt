/*
 * Callbacks through which the SDK's auth calls report back. Each has failed(Errors), login can
 * also be cancelled, and check-bind receives the linked list.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

interface GCLoginListener {
    fun success(token: Token, loginType: String)
    fun failed(err: Errors)
    fun cancel()
}

interface GCLogoutListener {
    fun success()
    fun failed(err: Errors)
}

interface GCCheckBindListener {
    fun success(list: List<String>)
    fun failed(err: Errors)
}

interface GCAgeVerificationListener {
    fun success()
    fun failed(err: Errors)
}
