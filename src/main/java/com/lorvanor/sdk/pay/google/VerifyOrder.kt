/*
 * Order details for verification; the server and role-name fields default to empty, and the
 * channel IDs, purchaseData and roleID stay mutable.
 */
package com.lorvanor.sdk.pay.google

data class VerifyOrder(
    var channelOrderID: String,
    val productId: String,
    var channelProductID: String,
    val storeType: Int,
    val payAmount: Double,
    val payCurrency: String,
    var purchaseData: String,
    var roleID: String,
    var roleName: String = "",
    var serverID: String = "",
    var serverName: String = "",
    val extraData: String = ""
)
