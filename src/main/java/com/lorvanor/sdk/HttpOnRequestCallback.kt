/*
 * Adapts an async OkHttp call to two lambdas and posts every outcome to the main thread through a
 * Handler, so listeners can touch the UI. A transport failure becomes ServerNoResponse. A response
 * is classified by its status code.
 */
package com.lorvanor.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.beust.klaxon.Klaxon
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class HttpOnRequestCallback(
    private val errorListener: (errors: Errors) -> Unit,
    private val listener: (responseBody: String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        val mainHandler = Handler(Looper.getMainLooper())
        val myRunnable = Runnable { errorListener.invoke(Errors(GCError.ServerNoResponse, "Request Failed")) }
        mainHandler.post(myRunnable)
    }

    override fun onResponse(call: Call, response: Response) {
        val mainHandler = Handler(Looper.getMainLooper())
        // The body is read here, on the OkHttp thread and before posting, because string() does
        // blocking I/O and the body can be consumed only once.
        val responseBody = response.body.string()
        val myRunnable = Runnable {
            Log.i("response==", response.toString())
            Log.i("responseBody==", responseBody)

            // For example, a 401 or 302 falls to else. If Klaxon yields an HttpError, its message
            // and code pass through as HttpFailure. A null result or a parse exception sends the
            // raw body as HttpUnknownError.
            when (val statusCode = response.code) {
                in 200..299 -> listener.invoke(responseBody)
                404 -> errorListener(Errors(GCError.HttpFailure,"404 Error"))
                in 500..599 -> errorListener(Errors(GCError.ServerNoResponse,"server is down"))
                else -> {
                    try {
                        val errors: HttpError? = Klaxon().parse<HttpError>(responseBody)

                        errors?.let {
                            errorListener.invoke(
                                Errors(
                                    GCError.HttpFailure,
                                    it.message,
                                    it.code
                                )
                            )

                        } ?: run {
                            errorListener.invoke(Errors(GCError.HttpUnknownError, responseBody))
                        }

                    } catch (e: Exception) {
                        errorListener.invoke(Errors(GCError.HttpUnknownError, responseBody))
                    }
                }
            }
        }
        mainHandler.post(myRunnable)
    }
}
