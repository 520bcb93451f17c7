/*
 * Checks MainActivity's setup under Robolectric. The WebView loads BASE_URL with JavaScript, DOM
 * storage, the UltiDashNative bridge and the cookie. Links off the dash open elsewhere, push
 * channels are created and notification permission is requested, and an error overlay follows
 * main-frame load errors. The view fields assume the content root holds the WebView first and the
 * overlay second.
 */
package com.sybenex.ultidash

import android.app.NotificationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val webView = root.getChildAt(0) as WebView
    private val overlay = root.getChildAt(1) as ViewGroup
    /**
     * A getter, so each use reads the WebViewClient currently set on the WebView.
     */
    private val client get() = shadowOf(webView).webViewClient

    @Test
    fun opensDashWithBridgeAndCookie() {
        assertEquals(MainActivity.BASE_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("UltiDashNative") is UltiDashNative)
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.BASE_URL).contains("authtoken=appdash_YOUR_TOKEN_HERE"))
        // Returning false keeps URLs under BASE_URL in the WebView; others return true and start
        // another activity carrying the same URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(true, "${MainActivity.BASE_URL}camera")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request(true, "https://example.org/")))
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun setsUpPushChannelsAndAsksPermission() {
        val channels = shadowOf(activity.getSystemService(NotificationManager::class.java)).notificationChannels
        assertEquals(
            PushRules.CATEGORIES.map { PushRules.channelId(it.first) to it.second }.toSet(),
            channels.map { it.id to it.name.toString() }.toSet())
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun overlayShowsOnMainFrameErrorsOnly() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Subresource errors are ignored; only a main-frame failure shows the overlay.
        client.onReceivedError(webView, request(mainFrame = false), error)
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedError(webView, request(mainFrame = true), error)
        assertEquals(View.VISIBLE, overlay.visibility)
        // The first onPageFinished after an error belongs to the failed load and keeps the
        // overlay; only the next finish hides it.
        client.onPageFinished(webView, MainActivity.BASE_URL)
        assertEquals(View.VISIBLE, overlay.visibility)
        client.onPageFinished(webView, MainActivity.BASE_URL)
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedHttpError(webView, request(mainFrame = true), WebResourceResponse("text/html", "utf-8", null))
        assertEquals(View.VISIBLE, overlay.visibility)

        (overlay.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // The view at index 1 in the overlay's first child hides the overlay and reloads the
        // WebView once.
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    /**
     * Dynamic proxy implementing WebResourceRequest: getUrl returns the parsed url and every other
     * method returns mainFrame, so only getUrl and boolean getters such as isForMainFrame may be
     * called on it.
     */
    private fun request(mainFrame: Boolean, url: String = "") = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest
}
