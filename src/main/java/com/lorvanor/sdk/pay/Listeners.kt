/*
 * Callbacks for payments and product lists. Errors come as Errors, and a payment can also be
 * cancelled.
 */
package com.lorvanor.sdk.pay

import com.lorvanor.sdk.Errors

interface GCPayListener {
    fun success(receiptData: String)
    fun failed(err: Errors)
    fun cancel()
}

interface GCProductListener {
    fun success(products: MutableList<GCProduct>)
    fun failed(error: Errors)
}
