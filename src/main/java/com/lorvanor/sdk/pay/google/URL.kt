/*
 * Relative payment paths built as BASE_URL plus a suffix, e.g. USER_CAN_BUY becomes
 * /v1/payment/user/can_buy.
 */
package com.lorvanor.sdk.pay.google

object URL {
    private const val BASE_URL = "/v1/payment" // 支付中心服務

    internal const val PRODUCT_PLAY_STORE = BASE_URL + "/product/play_store"
    internal const val USER_CAN_BUY = BASE_URL + "/user/can_buy"
    internal const val VERIFY_GWALLET = BASE_URL + "/verify/gwallet"
}
