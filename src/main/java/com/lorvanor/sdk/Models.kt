package com.lorvanor.sdk

/**
 * assets/gocross-sdk.json, or these defaults when it is missing or malformed. key is 32 bytes (AESCrypt takes 32 for the
 * key and 16 for the IV).
 */
data class LocalConfig(
    val key: String = "",
    val googleClientID: String = "",
    val lineId: String = "",
    val appsflyerDevKey: String = ""
)

enum class OS {
    ANDROID
}

internal data class Device(val deviceId: String, var os: OS = OS.ANDROID)

internal data class APKSignInfo(val signSHA1: String, val pkgName: String)

internal data class CountryRequest(val countryCode: String = "")

fun String.aesEncrypt(): String = AESCrypt.encrypt(this)
