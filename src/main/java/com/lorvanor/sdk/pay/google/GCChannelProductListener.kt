/*
 * Callback delivering Play Billing ProductDetails on success, or an Errors on failure.
 */
package com.lorvanor.sdk.pay.google

import com.android.billingclient.api.ProductDetails
import com.lorvanor.sdk.Errors

interface GCChannelProductListener {
    fun success(productDetails: List<ProductDetails>)
    fun failed(err: Errors)
}
