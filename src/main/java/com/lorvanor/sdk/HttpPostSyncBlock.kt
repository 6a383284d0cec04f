/*
 * Does the same as the GET block, but POSTs body with the given headers. The response body goes
 * into resBody, and the latch is counted down on success or after an IOException.
 */
package com.lorvanor.sdk

import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

internal class HttpPostSyncBlock(
    private val urlString: String,
    private val headers: Map<String, String>,
    private val body: RequestBody,
    private val resBody: Ref.ObjectRef<String>,
    private val cd: CountDownLatch
) : () -> Unit {

    override fun invoke() {
        val request: Request = Request.Builder()
            .url(urlString)
            .headers(headers.toHeaders())
            .post(body)
            .build()

        try {
            val response: Response = Http.okHttpClient.newCall(request).execute()
            resBody.element = response.body.string()
            // resBody is written before countDown, so the thread waiting on the latch sees the
            // body once await returns.
            cd.countDown()

        } catch (e: IOException) {
            e.printStackTrace()
            cd.countDown()
        }
    }

}
