/*
 * Shows a full-screen web page over an activity and reports how it ended through
 * GCWebViewListener. showWebView adds the view over the content, takes focus so the back key
 * reaches it, and loads the url. A link with the gocross scheme fills the map from its query and
 * succeeds. The back key succeeds with the map as it stands, and a main-frame load error fails
 * with HttpFailure. Each ending removes and destroys the view before calling the listener.
 */
package com.lorvanor.sdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCError

interface GCWebViewListener {
    fun success(map: HashMap<String, String>)
    fun failed(err: Errors)
}

/**
 * A web view over the game's activity. The page ends by going to a CLOSE_SCHEME link, whose query parameters
 * become the map; the back key closes it with an empty map; a page that cannot load fails.
 */
object GCWebView {
    const val CLOSE_SCHEME = "gocross"

    @SuppressLint("SetJavaScriptEnabled")
    fun showWebView(activity: Activity, url: String, listener: GCWebViewListener) {
        val webView = WebView(activity)
        val map = HashMap<String, String>()
        val close = {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Any other scheme returns false, so the web view loads it itself.
                if (uri.scheme != CLOSE_SCHEME) return false
                uri.queryParameterNames.forEach { map[it] = uri.getQueryParameter(it) ?: "" }
                close()
                listener.success(map)
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors in images, scripts and other subresources are ignored; only the page
                // itself fails the view.
                if (!request.isForMainFrame) return
                close()
                listener.failed(Errors(GCError.HttpFailure, "${error.errorCode} ${error.description}"))
            }
        }
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            close()
            listener.success(map)
            true
        }
        // Needed for requestFocus to succeed, so that the key listener receives the back key.
        webView.isFocusableInTouchMode = true
        activity.addContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView.requestFocus()
        webView.loadUrl(url)
    }
}
