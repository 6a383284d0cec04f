/*
 * Runs LINE sign-in for the SDK's login, account-bind and unbind flows. init builds one LINE login
 * intent, which login and bind both launch under different request codes after saving the caller's
 * listener in a shared field. The host activity must pass its activity result to handleResultCode,
 * which sends a LINE access token on to the server exchange for login or bind, or reports a cancel
 * or failure. Login posts the token, stores the returned Token and refreshes it before reporting
 * success; bind and unbind first refresh the SDK token and send it as an Authorization header.
 * Each outcome is logged as an analytics event.
 */
package com.lorvanor.sdk.auth.line

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.ActivityCompat
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.beust.klaxon.Parser
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.auth.GCBindListener
import com.lorvanor.sdk.auth.GCLoginListener
import com.lorvanor.sdk.auth.LineAuth
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.auth.URL
import com.lorvanor.sdk.auth.guidJson
import com.lorvanor.sdk.auth.setLoginType
import com.lorvanor.sdk.auth.setToken
import com.lorvanor.sdk.auth.getUUID
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import java.io.StringReader

object GCAuthLine {
    private val TAG = GCAuthLine::class.java.simpleName

    // line configuration
    private lateinit var lineIntent: Intent

    // function callback
    private lateinit var loginListener: GCLoginListener
    /**
     * Each listener field holds only the latest caller, so a second login or bind started before
     * the first result arrives replaces it. Being lateinit, a result for a request code whose
     * listener was never set throws when that branch reads it.
     */
    private lateinit var bindListener: GCBindListener

    /**
     * Must run before login or bind, because lineIntent is lateinit. It asks only for the PROFILE
     * scope, using the LINE channel id from the local config.
     */
    fun init(context: Context){
        lineIntent = LineLoginApi.getLoginIntent(
            context,
            GCCore.localConfig.lineId,
            LineAuthenticationParams.Builder().scopes(listOf(Scope.PROFILE)).build()
        )
    }

    fun login(activity: Activity, listener: GCLoginListener){
        loginListener = listener
        // Request code 551 is what handleResultCode matches to take the login path, so the
        // activity's onActivityResult must forward it unchanged.
        ActivityCompat.startActivityForResult(activity, lineIntent, 551, null)
    }

    fun bind(activity: Activity, listener: GCBindListener){
        bindListener = listener
        // Request code 552 makes handleResultCode take the bind path with the same LINE intent.
        ActivityCompat.startActivityForResult(activity, lineIntent, 552, null)
    }

    // 551 is the login request, 552 the bind request
    fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?){
        // The LINE SDK turns the returned intent into a result, and its response code picks one of
        // the three branches below.
        val result = LineLoginApi.getLoginResultFromIntent(data)

        when (result.responseCode) {
            LineApiResponseCode.SUCCESS -> {
                // Login successful
                // get user's access token.
                val lineAccessToken = result.lineCredential?.accessToken?.tokenString!!
                // Request codes other than 551 and 552 match no case in any branch, so nothing is
                // reported for them.
                when(requestCode){
                    551 -> {
                        loginLine(LineAuth(lineAccessToken), loginListener)
                    }
                    552 -> {
                        bindLine(LineAuth(lineAccessToken), bindListener)
                    }
                }

            }
            LineApiResponseCode.CANCEL -> {
                // Login canceled by user
                when(requestCode){
                    551 -> {
                        val errDimensions = hashMapOf(
                            Pair("gc_login_type", "line"),
                            Pair("gc_login_err", "cancel"))
                        GCCore.event?.addLog(errDimensions, "gcsdk_login_failed")
                        // Login has a distinct cancel callback, unlike bind below.
                        loginListener.cancel()
                    }
                    552 -> {
                        val errDimensions = hashMapOf(
                            Pair("gc_bind_type", "line"),
                            Pair("gc_bind_err", "cancel"))
                        GCCore.event?.addLog(errDimensions, "gcsdk_bind_failed")
                        // Bind reports a user cancel through failed, carrying GCError.LoginCancel,
                        // because it has no separate cancel callback here.
                        bindListener.failed("line", Errors(GCError.LoginCancel))
                    }
                }
            }
            else -> {
                // Login failed
                when(requestCode){
                    // Every response code other than SUCCESS and CANCEL ends up here and is logged
                    // with the error "unknown".
                    551 -> {
                        val errDimensions = hashMapOf(
                            Pair("gc_login_type", "line"),
                            Pair("gc_login_err", "unknown"))
                        GCCore.event?.addLog(errDimensions, "gcsdk_login_failed")
                        loginListener.failed(Errors(GCError.LoginFailed))
                    }
                    552 -> {
                        val errDimensions = hashMapOf(
                            Pair("gc_bind_type", "line"),
                            Pair("gc_bind_err", "unknown"))
                        GCCore.event?.addLog(errDimensions, "gcsdk_bind_failed")
                        bindListener.failed("line", Errors(GCError.LoginFailed))
                    }
                }
            }
        }
    }

    private fun loginLine(la: LineAuth, listener: GCLoginListener){
        // The LineAuth wrapper is serialized by Klaxon into the request body.
        val jsonBody = Klaxon().toJsonString(la)
        Http.postAPIAsync(URL.LOGIN_LINE, jsonBody, null, { res ->
            try{
                val klaxon = Klaxon()
                val parser: Parser = klaxon.parser(Token::class)
                // If the response body is not a JSON object, this cast throws, and the catch below
                // reports it as JsonDecodeError.
                val jsonObj = parser.parse(StringReader(res)) as JsonObject
                val loginToken: Token? = klaxon.fromJsonObject(jsonObj, Token::class.java, Token::class) as Token?
                if(loginToken == null){
                    listener.failed(Errors(GCError.JsonDecodeError))
                    return@postAPIAsync
                }

                // The server token is stored first, then refreshed. Success is reported only with
                // the token that refreshToken returns, after the login type is set to line.
                GCAuth.setToken(loginToken)
                GCAuth.refreshToken({ token ->
                    GCAuth.setLoginType("line")
                    val dimensions = hashMapOf(
                        Pair("gc_login_type", "line"),
                        Pair("gc_uuid", GCAuth.getUUID()))
                    GCCore.event?.addLog(dimensions, "gcsdk_login_success")
                    listener.success(token, "line")
                }, { err ->
                    Log.e(TAG, "loginLine: $err")
                    val errDimensions = hashMapOf(
                        Pair("gc_login_type", "line"),
                        Pair("gc_login_err", err.message))
                    GCCore.event?.addLog(errDimensions, "gcsdk_login_failed")
                    listener.failed(err)
                })
            }catch (e: Exception){
                // This also catches anything thrown synchronously by setToken or refreshToken.
                // Every such case is reported as JsonDecodeError, and only the log keeps the real
                // message.
                Log.e(TAG, "loginLine: $e")
                val errDimensions = hashMapOf(
                    Pair("gc_login_type", "line"),
                    Pair("gc_login_err", e.message.toString()))
                GCCore.event?.addLog(errDimensions, "gcsdk_login_failed")
                listener.failed(Errors(GCError.JsonDecodeError))
            }
        },{ err ->
            Log.e(TAG, "loginLine: $err")
            // Transport or server failures pass the Http error to the listener unchanged.
            val errDimensions = hashMapOf(
                Pair("gc_login_type", "line"),
                Pair("gc_login_err", err.message))
            GCCore.event?.addLog(errDimensions, "gcsdk_login_failed")
            listener.failed(err)
        })

    }

    private fun bindLine(la: LineAuth, listener: GCBindListener){
        val json = Klaxon().toJsonString(la)
        // Binding needs a current SDK session. The refreshed token builds the header as tokenType,
        // a space, then accessToken, for example "Bearer abc".
        GCAuth.refreshToken({ token ->
            val hdr: Map<String, String> = mapOf(Pair("Authorization", token.tokenType + " " + token.accessToken))
            // The response body is ignored, so any success callback from Http counts as a
            // completed bind.
            Http.postAPIAsync(URL.BIND_LINE, json, hdr, { _ ->
                val dimensions = hashMapOf(
                    Pair("gc_bind_type", "line"))
                GCCore.event?.addLog(dimensions, "gcsdk_bind_success")
                listener.success("line")
            }, { err ->
                Log.e(TAG, "linkLine failed: $err")
                val errDimensions = hashMapOf(
                    Pair("gc_bind_type", "line"),
                    Pair("gc_bind_err", err.message))
                GCCore.event?.addLog(errDimensions, "gcsdk_bind_failed")
                listener.failed("line", err)
            })
        },{ err ->
            Log.e(TAG, "refreshToken failed: $err")
            // When the refresh fails, the bind request is never sent.
            val errDimensions = hashMapOf(
                Pair("gc_bind_type", "line"),
                Pair("gc_bind_err", err.message))
            GCCore.event?.addLog(errDimensions, "gcsdk_bind_failed")
            listener.failed("line", err)
        })

    }

    /**
     * Unbind does not use the LINE SDK. It names the account by the GUID JSON from GCAuth.
     */
    fun unbind(force:Boolean, listener: GCBindListener){
        GCCore.event?.addLog(null, "gcsdk_call_unbind")
        val jsonBody = GCAuth.guidJson()
        // Without a GUID it fails at once, with no token refresh and no network call.
        if(jsonBody == null){
            listener.failed("line", Errors(GCError.GUIDIsNull))
            return
        }

        // force adds "?force=true" to the same endpoint; otherwise the plain unbind URL is used.
        val api = if(force) URL.UNBIND_LINE + "?force=true" else URL.UNBIND_LINE
        GCAuth.refreshToken({token ->
            val hdr: Map<String, String> = mapOf(Pair("Authorization", token.tokenType + " " + token.accessToken))
            // The request is sent as a DELETE carrying the GUID body and the refreshed
            // Authorization header.
            Http.deleteAPIAsync(api, jsonBody, hdr, { _ ->
                val dimensions = hashMapOf(
                    Pair("gc_unbind_type", "line"))
                GCCore.event?.addLog(dimensions, "gcsdk_unbind_success")
                listener.success("line")
            },{err ->
                Log.e(TAG, "Line unbind failed: $err")
                val errDimensions = hashMapOf(
                    Pair("gc_unbind_type", "line"),
                    Pair("gc_unbind_err", err.message))
                GCCore.event?.addLog(errDimensions, "gcsdk_unbind_failed")
                listener.failed("line", err)
            })
        },{ err ->
            Log.e(TAG, "Line unbind failed: $err")
            // A refresh failure logs the same gcsdk_unbind_failed event as a failed DELETE, so the
            // two cases differ only by their error message.
            val errDimensions = hashMapOf(
                Pair("gc_unbind_type", "line"),
                Pair("gc_unbind_err", err.message))
            GCCore.event?.addLog(errDimensions, "gcsdk_unbind_failed")
            listener.failed("line", err)
        })

    }
}
