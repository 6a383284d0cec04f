/*
 * Describes one store product; amount and currency are mutable and default to 0.0 and empty until
 * assigned.
 */
package com.lorvanor.sdk.pay

data class GCProduct(
    val productID: String,
    val channelProductID: String,
    val productType: Int,
    val storeType: String,
    val productName: String,
    val productDescription: String,
    var amount: Double = 0.0,
    var currency: String = "",
    val option: Any? = null
)
