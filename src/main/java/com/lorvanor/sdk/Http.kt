/*
 * Sends the SDK's HTTP calls through one shared OkHttpClient. The three async methods only choose
 * the verb and pass everything to request. request fails at once when GCCore.apiBaseURL is null or
 * empty. Otherwise it appends the endpoint to the base and enqueues the call with an
 * HttpOnRequestCallback that holds both callbacks. getSync runs a GET on a new thread through
 * HttpGetSyncBlock and blocks the caller on a latch until that block counts it down.
 */
package com.lorvanor.sdk

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Calls to the SDK's server: GCCore.apiBaseURL + endpoint, JSON bodies. Answers come on the main looper through
 * HttpOnRequestCallback.
 */
object Http {
    internal val okHttpClient = OkHttpClient()
    /**
     * Content type of every request body.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun getAPIAsync(
        endpoint: String,
        headers: Map<String, String>? = null,
        success: (String) -> Unit,
        failure: (Errors) -> Unit
    ) = request("GET", endpoint, null, headers, success, failure)

    /**
     * A null body becomes an empty JSON body because OkHttp rejects a POST or DELETE without one,
     * while GET passes null because OkHttp rejects a GET with one.
     */
    fun postAPIAsync(
        endpoint: String,
        body: String?,
        headers: Map<String, String>? = null,
        success: (String) -> Unit,
        failure: (Errors) -> Unit
    ) = request("POST", endpoint, body ?: "", headers, success, failure)

    fun deleteAPIAsync(
        endpoint: String,
        body: String?,
        headers: Map<String, String>?,
        success: (String) -> Unit,
        failure: (Errors) -> Unit
    ) = request("DELETE", endpoint, body ?: "", headers, success, failure)

    private fun request(
        method: String,
        endpoint: String,
        body: String?,
        headers: Map<String, String>?,
        success: (String) -> Unit,
        failure: (Errors) -> Unit
    ) {
        val baseURL = GCCore.apiBaseURL
        if (baseURL.isNullOrEmpty()) {
            // Reported synchronously on the caller's thread, before any request exists.
            failure(Errors(GCError.APIBaseURLIsNull))
            return
        }
        val request = Request.Builder()
            .url(baseURL + endpoint)
            .headers((headers ?: emptyMap()).toHeaders())
            .method(method, body?.toRequestBody(jsonType))
            .build()
        okHttpClient.newCall(request).enqueue(HttpOnRequestCallback(failure, success))
    }

    /**
     * Blocks until the GET has answered; null when it failed.
     */
    fun getSync(url: String): String? {
        val resBody = Ref.ObjectRef<String>()
        val cd = CountDownLatch(1)
        Thread(HttpGetSyncBlock(url, resBody, cd)).start()
        // Has no timeout, so the caller waits as long as HttpGetSyncBlock takes to count down.
        cd.await()
        return resBody.element
    }
}
