/*
 * Computes the SHA-1 fingerprint of the app's signing certificate and asks the backend to verify
 * the package name and fingerprint held in GCCore.apkSignInfo. packageSign reads the first signer
 * from the package manager and formats it. checkSign only sends values already stored in GCCore,
 * so apkSignInfo must be set before it is called.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object SignCheckUtils {
    @JvmStatic
    fun packageSign(context: Context): String {
        try {
            // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES; both paths hash only
            // the first signer.
            val apkContents = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                signingInfo.apkContentsSigners
            } else {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                packageInfo.signatures
            }
            val cert = apkContents?.get(0)?.toByteArray()
            // A null certificate throws NullPointerException here, which neither catch below
            // handles, so it reaches the caller.
            cert!!
            val md = MessageDigest.getInstance("SHA1")
            val digest = md.digest(cert)

            // format the digest as colon-separated upper-case hex pairs
            val hexString = StringBuffer()
            for (i in digest.indices) {
                val appendString = Integer.toHexString(0xFF and digest[i].toInt()).uppercase(Locale.US)
                // toHexString drops leading zeros, so the byte 0x0A gives "A" and is padded to
                // "0A".
                if (appendString.length == 1) hexString.append("0")
                hexString.append(appendString)
                hexString.append(":")
            }

            val result = hexString.toString()
            // Drops the trailing colon, so a 20-byte SHA-1 yields 59 characters such as
            // "AB:01:...:FF".
            return result.substring(0,result.length-1)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // An empty string signals a missing package or an unavailable SHA1 algorithm.
        return ""
    }

    internal fun checkSign(listener: ()->Unit, errorListener: (Errors)->Unit) {
        val headers = mapOf(Pair("APK-PkgName", GCCore.apkSignInfo.pkgName),
            Pair("APK-SignSHA1",GCCore.apkSignInfo.signSHA1))
        // The request has no body; the headers carry the data, and the success callback ignores
        // the response before calling listener.
        Http.postAPIAsync("/v1/auth/apk_signature",null, headers, { listener() },errorListener)
    }
}
