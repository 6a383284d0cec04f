package com.lorvanor.sdk.auth

import com.lorvanor.sdk.Errors

/**
 * Both callbacks carry the link type, so one listener can tell which bind finished.
 */
interface GCBindListener {

    // success is link account success
    fun success(type: String)

    // failed is link account failed
    fun failed(type: String, err: Errors)
}
