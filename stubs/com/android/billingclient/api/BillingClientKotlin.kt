// Stand-in for Google Play Billing: the Kotlin suspend consume call and its result.
package com.android.billingclient.api

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    ConsumeResult(BillingClient.consume(params.purchaseToken), params.purchaseToken)
