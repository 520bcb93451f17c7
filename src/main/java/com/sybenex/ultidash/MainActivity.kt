/*
 * Hosts the dashboard in a full-screen WebView, with an offline overlay stacked above it. onCreate
 * builds both views and installs a client that keeps same-host navigation in the WebView and hands
 * other hosts to an outside app. A local loadFailed flag, shared by the error callbacks and
 * onPageFinished, decides whether the overlay stays up. The auth cookie is set before the first
 * loadUrl, so the first request already carries it. Push setup and the silent update check start
 * afterwards, and the overlay's retry button hides it and reloads.
 */
package com.sybenex.ultidash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Hoofdscherm van UltiDash: een volledig scherm-WebView op de dash-URL, met
 * een offline-overlay bij laadfouten.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Both lateinit fields are assigned in onCreate before any callback can read them. The retry
     * listener in buildOfflineOverlay also relies on them.
     */
    private lateinit var webView: WebView
    private lateinit var offlineOverlay: View

    companion object {
        /**
         * Serves as the cookie URL, the first page to load, the host that counts as internal, and
         * the base for the update check's origin.
         */
        const val BASE_URL = "https://api-dash.ultidash.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash-screen API moet vóór super.onCreate gebeuren.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Layout = FrameLayout: WebView + offline-overlay over elkaar.
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0D1117"))
        }
        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0D1117"))
            // JavaScript must be on for the page to reach the object exposed through
            // addJavascriptInterface.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // Native brug voor JavaScript op de dash-pagina.
            addJavascriptInterface(UltiDashNative(this@MainActivity), "UltiDashNative")
        }
        // The overlay starts hidden. It is added after the WebView, so the FrameLayout draws it on
        // top.
        offlineOverlay = buildOfflineOverlay().apply { visibility = View.GONE }
        root.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(offlineOverlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        // WebView-client: toont de offline-overlay bij een laad-fout van de
        // hoofdpagina en verbergt 'm weer na een gelukt laden. Andere hosts
        // opent de browser, buiten de native brug.
        var loadFailed = false
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only the host is compared, so any scheme or path on the dash host stays inside,
                // while a subdomain counts as a different host and opens externally.
                if (request.url.host == Uri.parse(BASE_URL).host) return false
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }
            // onPageFinished also fires after a failed load. The flag keeps it from hiding the
            // overlay the error just showed, and is then reset for the next load. Example: an
            // error sets the flag and shows the overlay, finish leaves it visible and clears the
            // flag, and a successful reload then hides it.
            override fun onPageFinished(view: WebView, url: String?) {
                if (!loadFailed) offlineOverlay.visibility = View.GONE
                loadFailed = false
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors on sub-resources such as images or scripts are ignored; only the main
                // document triggers the overlay.
                if (request.isForMainFrame) { loadFailed = true; offlineOverlay.visibility = View.VISIBLE }
            }
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // An HTTP error status on the main document counts as a failure just like a
                // network error.
                if (request.isForMainFrame) { loadFailed = true; offlineOverlay.visibility = View.VISIBLE }
            }
        }

        // Cookie-injectie: host-only cookie op de dash-host.
        val cm = CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // Injecteer de auth-cookie expliciet.
        cm.setCookie(BASE_URL, "authtoken=appdash_YOUR_TOKEN_HERE; Secure")
        // Writes the cookie store to persistent storage right away.
        cm.flush()

        // Laad de dash.
        webView.loadUrl(BASE_URL)

        // Push: notificatie-kanaal aanleggen en (Android 13+) toestemming vragen
        // voor meldingen. Het FCM-token wordt daarna geregistreerd.
        PushService.ensureChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // 1001 is the request code passed along with this permission request.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001,
            )
        }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            PushService.registerToken(applicationContext, token)
        }

        // Automatische versiecheck bij start (stil tenzij er een update is).
        AppUpdate.check(this, BASE_URL)
    }

    /**
     * Called once from onCreate, and the result is stored in offlineOverlay.
     */
    private fun buildOfflineOverlay(): View {
        // Simpele "offline" + reload-knop.
        val bg = Color.parseColor("#0D1117")
        val fg = Color.parseColor("#C9D1D9")
        val msg = TextView(this).apply {
            text = getString(R.string.offline_message)
            setTextColor(fg)
            textSize = 16f
            gravity = Gravity.CENTER
        }
        val retry = Button(this).apply {
            text = getString(R.string.offline_reload)
            setOnClickListener {
                // Hidden before reloading; if the reload fails again, the error callbacks show it
                // once more.
                offlineOverlay.visibility = View.GONE
                webView.reload()
            }
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Padding and margin values are raw pixels, not dp.
            setPadding(48, 48, 48, 48)
            addView(msg)
            addView(retry, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 32 })
        }
        // onCreate gives this outer frame MATCH_PARENT, so its opaque background covers the whole
        // WebView while the message column sits centred.
        return FrameLayout(this).apply {
            setBackgroundColor(bg)
            addView(col, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER))
        }
    }
}
