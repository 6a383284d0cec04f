/*
 * Chains the age-verification steps through callbacks. The refresh-success handler turns a fresh
 * token into an Authorization header and GETs URL.USER. It passes the answer to
 * GCAgeVerificationInfoHandler with the activity, page url and headers. The web view listener
 * takes the page's map and, when it holds ageType, POSTs the whole map as JSON to URL.USER.
 * GCAgeVerificationSaveDate then records now. Each failure along the way ends in the listener's
 * failed.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.Http
import com.lorvanor.sdk.webview.GCWebViewListener

/**
 * Gets the user's age type with the refreshed token and hands it to GCAgeVerificationInfoHandler.
 */
internal class GCAgeVerificationRefreshSuccess(
    private val listener: GCAgeVerificationListener,
    private val activity: Activity,
    private val url: String
) : (Token) -> Unit {
    override fun invoke(token: Token) {
        val headers = authHeaders(token)
        Http.getAPIAsync(URL.USER, headers, GCAgeVerificationInfoHandler(listener, activity, url, headers),
            GCAgeVerificationRefreshFailure(listener))
    }
}

/**
 * Serves as the failure callback of both the GET and the POST.
 */
internal class GCAgeVerificationRefreshFailure(private val listener: GCAgeVerificationListener) : (Errors) -> Unit {
    override fun invoke(err: Errors) = listener.failed(err)
}

/**
 * The page's answer: an age type is stored on the server, then this month is saved.
 */
internal class GCAgeVerificationWebViewListener(
    private val listener: GCAgeVerificationListener,
    private val headers: Map<String, String>,
    private val now: String
) : GCWebViewListener {
    override fun success(map: HashMap<String, String>) {
        // An empty map, as the back key produces, also ends here.
        if (map["ageType"] == null) {
            listener.failed(Errors(GCError.AgeTypeIsNull))
            return
        }
        Http.postAPIAsync(URL.USER, Klaxon().toJsonString(map), headers, GCAgeVerificationSaveDate(now, listener),
            GCAgeVerificationRefreshFailure(listener))
    }

    override fun failed(err: Errors) = listener.failed(err)
}
