package com.lorvanor.sdk.auth

/**
 * The server's token. accessToken is a JWT: its subject is the account id and its expiry drives needRefresh.
 */
data class Token(val tokenType: String = "", val accessToken: String = "") {
    fun string(): String = accessToken
}

data class RemoteConfig(val ageTypeURL: String = "")

data class UserInfo(val ageType: Int = 0)

internal data class GuestAuth(val token: String)

internal data class GoogleAuth(val idToken: String)

internal data class LineAuth(val accessToken: String)

internal data class DAUParam(val action: String, val token: String)
