package com.lorvanor.sdk.pay

/**
 * Parsed from the game's JSON, so every field has a default.
 */
data class GCOrder(
    val productID: String = "",
    val roleID: String = "",
    val roleName: String = "",
    val serverID: String = "",
    val serverName: String = "",
    val extraData: String = ""
)

data class GCRole(
    val roleID: String = "",
    val roleName: String = "",
    val serverID: String = "",
    val serverName: String = ""
)

data class PayRequest(val receiptData: String = "")
