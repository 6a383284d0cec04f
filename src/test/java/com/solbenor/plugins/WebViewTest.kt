package com.solbenor.plugins

import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lorvanor.sdk.auth.GCAuth
import com.lorvanor.sdk.utils.PreferenceUtils
import com.solbenor.example.AndroidHost
import com.solbenor.plugins.ui.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import server.GameServer
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val ageURL = "https://example.com/age"
    private val ageResult = "GoCross_ShowAgeVerificationWebViewResultCallBack"

    @Before
    fun start() {
        AndroidHost.start(null)
    }

    /**
     * Null when no WebView has been added.
     */
    private fun page(): WebView? {
        val content = GameActivity.activity().findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().lastOrNull()
    }

    /**
     * Polls up to 500 times, each time idling the main looper and sleeping 20 ms, about ten
     * seconds in all.
     */
    private fun shownPage(): WebView {
        repeat(500) {
            page()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("no page shown")
    }

    /**
     * Only the URL and the main-frame flag vary between requests.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the client handled the URL itself instead of loading it.
     */
    private fun go(page: WebView, url: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request(url))

    private fun loggedIn(ageTypeURL: String, ageType: Int): GameServer.Account {
        AndroidHost.server.ageTypeURL = ageTypeURL
        AndroidHost.call("GC_InitSDK \$SERVER")
        AndroidHost.await("GoCross_InitCallback")
        AndroidHost.settle()
        AndroidHost.call("GC_GuestLogin")
        AndroidHost.await("GoCross_LoginSuccessCallBack")
        // The age type is set on the server account after login.
        return AndroidHost.server.accounts[GCAuth.uuid]!!.also { it.ageType = ageType }
    }

    @Test
    fun showWebViewLoadsTheUrlAndItsClosingLinkEndsIt() {
        AndroidHost.call("GC_ShowWebView https://example.com/news")
        val page = page()!!
        assertEquals("https://example.com/news", shadowOf(page).lastLoadedUrl)
        // An ordinary link loads in the page, while the closing link is taken, reports success
        // with an empty message and removes the page.
        assertFalse(go(page, "https://example.com/next"))
        assertTrue(go(page, "gocross://close?read=1"))
        assertEquals("", AndroidHost.await("GoCross_ShowWebViewSuccessCallBack"))
        assertNull(page())
    }

    @Test
    fun theBackKeyClosesTheWebViewAndOnlyAMainFrameLoadErrorFailsIt() {
        AndroidHost.call("GC_ShowWebView https://example.com/news")
        val back = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        // Android hands the focused view's key events to its OnKeyListener; Robolectric's WebView does not.
        val info = ReflectionHelpers.getField<Any>(page(), "mListenerInfo")
        // The listener is read by reflection and called directly with the back key.
        ReflectionHelpers.getField<View.OnKeyListener>(info, "mOnKeyListener").onKey(page(), back.keyCode, back)
        assertEquals("", AndroidHost.await("GoCross_ShowWebViewSuccessCallBack"))
        assertNull(page())
        AndroidHost.call("GC_ShowWebView https://example.com/news")
        val page = page()!!
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a sub-resource keeps the page open; only the main frame's error fails it,
        // reporting the code and description.
        shadowOf(page).webViewClient.onReceivedError(page, request("https://example.com/ad.png", false), error)
        assertNotNull(page())
        shadowOf(page).webViewClient.onReceivedError(page, request("https://example.com/news"), error)
        assertEquals("[GCError = HttpFailure , msg = -2 net::ERR_NAME_NOT_RESOLVED]",
            AndroidHost.await("GoCross_ShowWebViewFailedCallBack"))
        assertNull(page())
    }

    @Test
    fun withoutAnAgePageTheAgeCheckPassesAtOnce() {
        // With an empty age URL the check answers "1" and no page opens.
        loggedIn("", 0)
        AndroidHost.call("GC_ShowAgeVerificationWebView")
        assertEquals("1", AndroidHost.await(ageResult))
        assertNull(page())
    }

    @Test
    fun theAgePageStoresTheAgeTypeAndIsNotShownAgainThisMonth() {
        val account = loggedIn(ageURL, 0)
        AndroidHost.call("GC_ShowAgeVerificationWebView")
        val page = shownPage()
        assertEquals(ageURL, shadowOf(page).lastLoadedUrl)
        // ageType=1 from the closing link is stored on the account, and the month is saved as
        // yyyy-MM under loginTypeDate_<uuid>.
        go(page, "gocross://close?ageType=1")
        assertEquals("1", AndroidHost.await(ageResult))
        assertEquals(1, account.ageType)
        val month = SimpleDateFormat("yyyy-MM").format(Date())
        assertEquals(month, PreferenceUtils.getString("loginTypeDate_${GCAuth.uuid}"))
        AndroidHost.call("GC_ShowAgeVerificationWebView")
        // In the same month the check answers "1" without a page.
        assertEquals("1", AndroidHost.await(ageResult))
        assertNull(page())
    }

    @Test
    fun ageTypesDecideWhetherThePageIsShown() {
        // Age type 3 passes with no page shown.
        val account = loggedIn(ageURL, 3)
        AndroidHost.call("GC_ShowAgeVerificationWebView")
        assertEquals("1", AndroidHost.await(ageResult))
        assertNull(page())
        account.ageType = 1
        // With age type 1 and a stored month other than the current one, the page opens again;
        // closing it without an ageType answers "0" and leaves the type at 1.
        PreferenceUtils.setString("loginTypeDate_${GCAuth.uuid}", "2000-01")
        AndroidHost.call("GC_ShowAgeVerificationWebView")
        go(shownPage(), "gocross://close")
        assertEquals("0", AndroidHost.await(ageResult))
        assertEquals(1, account.ageType)
    }
}
