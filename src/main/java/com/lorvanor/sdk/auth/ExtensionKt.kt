/*
 * Extensions on GCAuth that keep auth state in PreferenceUtils: a generated guid, the refresh
 * token stored as JSON, and the login type. setToken and deleteToken also reset the in-memory
 * refreshToken and verifyToken. getUUID reads only the in-memory refreshToken, so it returns an
 * empty string until that token holds a decodable JWT.
 */
package com.lorvanor.sdk.auth

import android.util.Log
import com.auth0.android.jwt.JWT
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.aesEncrypt
import com.lorvanor.sdk.utils.PreferenceUtils
import java.io.StringReader
import java.util.UUID

fun GCAuth.getGUID(): String {
    var guid = PreferenceUtils.getString("gc_guid") ?: ""
    // The guid is generated once and then persisted, so later calls return the same stored value.
    if (guid.isEmpty()) {
        guid = UUID.randomUUID().toString()
        PreferenceUtils.setString("gc_guid", guid)
    }

    return guid
}

fun GCAuth.getToken(): Token? {
    return try {
        val tokenString = PreferenceUtils.getString("gc_token") ?: return null

        val klaxon = Klaxon()
        klaxon.fromJsonObject(
            jsonObject = klaxon.parser(Token::class).parse(
                StringReader(tokenString)
            ) as JsonObject,
            cls = Token::class.java,
            kc = Token::class
        ) as Token
    } catch (e: Exception) {
        // Any parse failure, including malformed JSON or a root that is not an object and fails
        // the cast, is logged and reported as no token.
        Log.e("GCAuth.readToken", e.toString())
        null
    }
}

fun GCAuth.setToken(token: Token) {
    // The in-memory token is updated first, then persisted as JSON. The cached verify token
    // belongs to the previous login, so it is dropped.
    refreshToken = token
    verifyToken = Token()

    val klaxon = Klaxon()
    val json = klaxon.toJsonString(token)
    PreferenceUtils.setString("gc_token", json)
}

fun GCAuth.deleteToken() {
    refreshToken = null
    verifyToken = Token()

    PreferenceUtils.remove("gc_token")
}

fun GCAuth.needRefresh(token: Token): Boolean {
    return try {
        val jwt = JWT(token.string())
        // A refresh is needed when 60 seconds or less remain, e.g. expiry 1000 and now 950 gives
        // 50, so true. A missing exp claim makes the !! throw, which the catch also turns into
        // true.
        jwt.expiresAt!!.time / 1000 - (System.currentTimeMillis() / 1000) <= 60
    } catch (_: Exception) {
        true // 復号エラーはリフレッシュが必要
    }
}

fun GCAuth.getUUID(): String {
    return try {
        // A null refreshToken or an undecodable string throws and becomes an empty string, which
        // DataUpload treats as no user.
        JWT(refreshToken!!.string()).subject.toString()
    } catch (_: Exception) {
        ""
    }
}

fun GCAuth.getLoginType(): String {
    return PreferenceUtils.getString("loginType") ?: ""
}

fun GCAuth.setLoginType(loginType: String) {
    PreferenceUtils.setString("loginType", loginType)
}

fun GCAuth.removeLoginType() {
    PreferenceUtils.remove("loginType")
}

fun GCAuth.guidJson(): String? {
    // The current Unix second is appended to guid before encryption, in the same pattern
    // DataUpload uses with the UUID.
    val encryptedToken = (guid + "." + System.currentTimeMillis()/1000).aesEncrypt()
    return try {
        Klaxon().toJsonString(GuestAuth(encryptedToken))
    } catch (e: Exception) {
        null
    }
}
