/*
 * Handles the user-info response during age verification. It decides whether the prompt can be
 * skipped, and otherwise opens the web view with the current month passed along.
 */
package com.lorvanor.sdk.auth

import android.app.Activity
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError
import com.lorvanor.sdk.utils.PreferenceUtils
import com.lorvanor.sdk.webview.GCWebView
import java.text.SimpleDateFormat
import java.util.Date

internal class GCAgeVerificationInfoHandler(
    private val listener: GCAgeVerificationListener,
    private val activity: Activity,
    private val url: String,
    private val headers: Map<String, String>
) : (String) -> Unit {
    override fun invoke(body: String) {
        try {
            val userInfo = Klaxon().parse<UserInfo>(body)
                ?: throw Errors(GCError.JsonDecodeError)
            // The month is kept in yyyy-MM form, so a stored value matches only within the same
            // calendar month.
            val now = SimpleDateFormat("yyyy-MM").format(Date())

            // Types 1 and 2 skip the prompt only if the month stored for this user equals now.
            // Type 3 always skips. Any other type, or a missing stored month, falls through to the
            // web view.
            when (userInfo.ageType) {
                1, 2 -> {
                    // Already verified this month for the current user
                    val date =
                        PreferenceUtils.getString("loginTypeDate_${GCAuth.getUUID()}")
                    if (date == now) {
                        listener.success()
                        return
                    }
                }

                3 -> {
                    listener.success()
                    return
                }
            }

            GCWebView.showWebView(
                activity, url,
                listener = GCAgeVerificationWebViewListener(listener, headers, now)
            )
        } catch (e: Errors) {
            listener.failed(e)
        } catch (e: Exception) {
            listener.failed(Errors(GCError.Unknown, e.toString()))
        }
    }
}
