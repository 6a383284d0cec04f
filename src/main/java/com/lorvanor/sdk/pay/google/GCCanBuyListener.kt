/*
 * Callback for a can-buy check: success carries nothing, failed carries Errors.
 */
package com.lorvanor.sdk.pay.google

import com.lorvanor.sdk.Errors

interface GCCanBuyListener {
    fun success()
    fun failed(err: Errors)
}
