/*
 * Signs a user in with Google, links a Google account to the current session, or unlinks it, then
 * reports the outcome to a caller-supplied listener and logs an event at each step. init must
 * build the sign-in client before login or bind, because both use it. login and bind save their
 * listener in a shared field and launch the Google sign-in screen with a request code. The host
 * activity must pass its result to handleResultCode, which matches the code and sends the ID token
 * on to the login or bind request.
 */
package com.lorvanor.sdk.auth.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.auth.GCBindListener
import com.lorvanor.sdk.auth.GCLoginListener
import com.lorvanor.sdk.auth.GoogleAuth
import com.lorvanor.sdk.auth.Token
import com.lorvanor.sdk.auth.URL
import com.lorvanor.sdk.auth.getUUID
import com.lorvanor.sdk.auth.guidJson
import com.lorvanor.sdk.auth.setLoginType
import com.lorvanor.sdk.auth.setToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

internal object GCAuthGoogle{

    /**
     * Set only by init, so login or bind called before init throws on this lateinit field.
     */
    private lateinit var googleSignClient: GoogleSignInClient
    /**
     * Holds a single listener, so a second login before the first result arrives replaces the
     * first listener.
     */
    private lateinit var loginListener: GCLoginListener
    private lateinit var bindListener: GCBindListener

    fun init (context: Context){

        // The ID token requested here is the value later sent to the server inside GoogleAuth.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(GCCore.localConfig.googleClientID)
            .requestEmail()
            .requestId()
            .build()
        googleSignClient = GoogleSignIn.getClient(context, gso)
    }

    private fun logout () {
        googleSignClient.signOut()
    }

    fun login(activity: Activity, listener: GCLoginListener) {
        GCCore.event?.addLog(null,"gcsdk_call_login")
        this.loginListener = listener
        // 531 is the request code that handleResultCode matches to send the result down the login
        // branch; bind uses 532.
        start(activity, 531)
    }

    fun bind(activity: Activity, listener: GCBindListener) {

        this.bindListener = listener
        start(activity, 532)
    }

    private fun start(activity: Activity, code: Int) {

        // Signing out first clears the previously signed-in account before each new sign-in.
        logout()
        ActivityCompat.startActivityForResult(activity, googleSignClient.signInIntent, code, null)
    }

    /**
     * Results with any request code other than 531 or 532 are ignored, so one activity result
     * handler can forward every code here.
     */
    fun handleResultCode(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode ==  531) {

            try {
                val account =
                    GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                @Suppress("DEPRECATION")
                val acctToken = account!!.idToken

                // A null token ends the login with GoogleTokenIsNull; unlike the bind branch, an
                // empty token still goes on to the server.
                if (acctToken == null) {

                    loginListener.failed(Errors(GCError.GoogleTokenIsNull))
                    return
                }

                val ga = GoogleAuth(acctToken)
                loginGoogle(ga, loginListener)
            }catch (e: ApiException){

                GCCore.event?.addLog(hashMapOf<String, String>("gc_login_type" to "google", "gc_login_err" to e.message.toString()),"gcsdk_login_failed")
                loginListener.failed( Errors(GCError.GoogleApiException,e.message.toString()))
            }
        }else if(requestCode == 532) {

            try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                @Suppress("DEPRECATION")
                val acctToken = account!!.idToken

                if (acctToken.isNullOrEmpty()) {

                    bindListener.failed("google", Errors(GCError.GoogleTokenIsNull))
                    return
                }
                val ga = GoogleAuth(acctToken)
                bindGoogle(ga, bindListener)
            }catch (e: ApiException){
                GCCore.event?.addLog(hashMapOf<String, String>("gc_bind_type" to "google", "gc_bind_err" to e.message.toString()),"gcsdk_bind_failed")
                bindListener.failed( "google",Errors(GCError.GoogleApiException,e.message.toString()))
            }
        }
    }

    /**
     * Posts the token with no auth header; a parsed Token is stored, then refreshed, and only a
     * successful refresh sets the login type and reports success with the refreshed token.
     */
    private fun  loginGoogle(ga: GoogleAuth, listener: GCLoginListener) {

        val js = Klaxon().toJsonString(ga)
        Http.postAPIAsync(URL.LOGIN_GOOGLE, js, null,
            {
                // Any exception in this block, whether from parsing or from the token calls, is
                // logged and reported as JsonDecodeError.
                try {
                    val token =
                        Klaxon().parse<Token>(it)

                    if (token == null) {
                        listener.failed(Errors(GCError.JsonDecodeError))

                    } else {
                        GCAuth.setToken(token)
                        GCAuth.refreshToken(
                            {
                                GCAuth.setLoginType("google")

                                GCCore.event?.addLog( hashMapOf<String, String>("gc_login_type" to "google","gc_uuid" to GCAuth.getUUID()),"gcsdk_login_success")
                                listener.success(it,"google")
                            },
                            {
                                GCCore.event?.addLog( hashMapOf<String, String>("gc_login_type" to "google","gc_login_err" to it.message),"gcsdk_login_failed")
                                listener.failed(it)
                            })

                    }
                } catch (e: Exception) {
                    GCCore.event?.addLog( hashMapOf<String, String>("gc_login_type" to "google","gc_login_err" to e.message.toString()),"gcsdk_login_failed")
                    listener.failed(Errors(GCError.JsonDecodeError))
                }
            },
            {
                GCCore.event?.addLog( hashMapOf<String, String>("gc_login_type" to "google","gc_login_err" to it.message),"gcsdk_login_failed")
                listener.failed(it)
            })
    }

    /**
     * Refreshes the token before posting, so the bind request carries a current access token.
     */
    private  fun bindGoogle(ga: GoogleAuth, listener: GCBindListener) {

        val js = Klaxon().toJsonString(ga)
        GCAuth.refreshToken(
            {
                // Joins the two token fields with a space, e.g. tokenType "Bearer" and accessToken
                // "xyz" give "Bearer xyz".
                val header = mapOf("Authorization" to  "${it.tokenType} ${it.accessToken}")
                Http.postAPIAsync(URL.BIND_GOOGLE, js, header,{
                    GCCore.event?.addLog( hashMapOf<String, String>("gc_bind_type" to "google"),"gcsdk_bind_success")

                    listener.success("google")
                },{
                    GCCore.event?.addLog( hashMapOf<String, String>("gc_bind_type" to "google","gc_bind_err" to it.message),"gcsdk_bind_failed")
                    listener.failed("google", it)
                })
            },
            {
                GCCore.event?.addLog( hashMapOf<String, String>("gc_bind_type" to "google","gc_bind_err" to it.message),"gcsdk_bind_failed")
                listener.failed("google", it)
            })
    }

    /**
     * Sends no Google sign-in, so it works without an activity result, but it needs a stored GUID
     * and a token that can be refreshed.
     */
    fun unbind(force:Boolean, listener: GCBindListener) {
        // call gcsdk_call_unbind
        GCCore.event?.addLog(null,"gcsdk_call_unbind")

        // With no GUID, the listener fails at once with GUIDIsNull and no request is sent.
        val js = GCAuth.guidJson() ?: run {
            listener.failed("google", Errors(GCError.GUIDIsNull))
            return
        }

        // force only appends the query flag, e.g. UNBIND_GOOGLE + "?force=true"; the body and
        // headers stay the same.
        val api = if(force) {
            URL.UNBIND_GOOGLE + "?force=true"
        } else {
            URL.UNBIND_GOOGLE
        }

        GCAuth.refreshToken(
            {
                val header = mapOf("Authorization" to  "${it.tokenType} ${it.accessToken}")
                // The GUID JSON goes as the body of a DELETE request.
                Http.deleteAPIAsync(api, js, header,{
                    GCCore.event?.addLog( hashMapOf<String, String>("gc_unbind_type" to "google"),"gcsdk_unbind_success")
                    listener.success("google")
                },{
                    GCCore.event?.addLog( hashMapOf<String, String>("gc_unbind_type" to "google","gc_unbind_err" to it.message),"gcsdk_unbind_failed")
                    listener.failed("google", it)
                })
            },
            {
                GCCore.event?.addLog( hashMapOf<String, String>("gc_unbind_type" to "google","gc_unbind_err" to it.message),"gcsdk_unbind_failed")
                listener.failed("google", it)
            })

    }
}
