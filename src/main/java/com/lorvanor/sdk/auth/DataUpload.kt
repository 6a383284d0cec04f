/*
 * Sends an action to the DAU endpoint for the logged-in user. The refresh token's subject and the
 * current Unix second are encrypted together, wrapped with the action in a DAUParam, serialized to
 * JSON and posted asynchronously, and the result is ignored.
 */
package com.lorvanor.sdk.auth

import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.aesEncrypt
import org.json.JSONException

object DataUpload {
    private val dauSuccess = { _: String -> }
    private val dauFailure = { _: Errors -> }
    internal fun dau(action: String){
        val uuid = GCAuth.getUUID()
        // With no refresh token, or one whose subject cannot be read, the UUID is empty and
        // nothing is sent.
        if (uuid.isEmpty()) {
            return
        }
        val encryptedToken = (uuid + "." + System.currentTimeMillis() / 1000).aesEncrypt()

        val model = DAUParam(
            action,
            encryptedToken
        )
        val body = try {
            Klaxon().toJsonString(model)
        } catch (e: JSONException) {
            return
        }

        Http.postAPIAsync(
            endpoint = URL.DAU,
            body = body,
            success = dauSuccess,
            failure = dauFailure
        )
    }
}
