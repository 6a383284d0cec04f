/*
 * Runs one blocking GET on the shared Http client and stores the body in resBody. It counts the
 * latch down after success or after an IOException, so a caller waiting on it resumes in both
 * cases.
 */
package com.lorvanor.sdk

import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.Response

internal class HttpGetSyncBlock(
    private val urlString: String,
    private val resBody: Ref.ObjectRef<String>,
    private val cd: CountDownLatch
) : () -> Unit {

    override fun invoke() {

        val request: Request = Request.Builder()
            .url(urlString)
            .get()
            .build()
        try {
            val response: Response = Http.okHttpClient.newCall(request).execute()
            // On an IOException resBody keeps whatever value it held before.
            resBody.element = response.body.string()
            cd.countDown()

        } catch (e: IOException) {
            e.printStackTrace()
            cd.countDown()
        }
    }
}
