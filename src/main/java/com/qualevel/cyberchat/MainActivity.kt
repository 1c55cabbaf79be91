/*
 * Shows the chat page in a WebView, lets the page's script store and count outgoing messages
 * through a native bridge backed by OfflineQueue, and schedules ChatPushWorker to run in the
 * background. Load errors for the chat host show an offline bar and schedule a reload with a
 * growing delay. A successful page load hides the bar, resets the delay and starts a queue flush.
 * retryDelayMs and loadFailed are shared by the WebView callbacks and the retry button: an error
 * sets loadFailed, and the onPageFinished that follows clears it without hiding the bar.
 */
package com.qualevel.cyberchat

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {
    /**
     * Delay in milliseconds before the next automatic reload; set back to 3000 by a finished page
     * or the retry button.
     */
    private var retryDelayMs = 3000L
    /**
     * Set on an error so that the next onPageFinished, which belongs to the error page, is skipped
     * once.
     */
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        OfflineQueue.init(applicationContext)

        // 15 minutes is the shortest period WorkManager allows; KEEP leaves an existing schedule
        // under this name in place when the activity is created again.
        val poll = PeriodicWorkRequest.Builder(ChatPushWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "atlas-cyber-chat-push",
            ExistingPeriodicWorkPolicy.KEEP,
            poll
        )

        val web = findViewById<WebView>(R.id.webView)
        val offlineBar = findViewById<View>(R.id.offlineBar)
        val offlineText = findViewById<TextView>(R.id.offlineText)
        val btnRetry = findViewById<View>(R.id.btnRetry)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        // Page script reaches Bridge as AtlasChatNative; its methods run on a WebView background
        // thread, not the main thread.
        web.addJavascriptInterface(Bridge(), "AtlasChatNative")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // A failed load's error page finishes too: the bar and the backoff stay.
                if (loadFailed) { loadFailed = false; return }
                offlineBar.visibility = View.GONE
                retryDelayMs = 3000L
                // The returned Future is ignored, so the flush runs on the queue's thread without
                // blocking the UI.
                OfflineQueue.flushPending(applicationContext)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Only failures whose URL contains the chat host show the bar and retry; other
                // errors are ignored.
                if (failingUrl?.contains("atlas-server.example") == true) {
                    loadFailed = true
                    offlineBar.visibility = View.VISIBLE
                    offlineText.text = "Offline — reconnecting…"
                    // Retry with doubling delay, capped at 30 seconds
                    val delay = retryDelayMs
                    // Successive delays run 3 s, 6 s, 12 s, 24 s, then 30 s, because 48 s is
                    // capped to 30 s.
                    retryDelayMs = (retryDelayMs * 2).coerceAtMost(30000L)
                    view?.postDelayed({
                        // Retries load the chat URL without the version query that the first load
                        // carries.
                        view.loadUrl("https://atlas-server.example/cyber-protect/chat")
                    }, delay)
                }
            }
        }
        web.webChromeClient = WebChromeClient()

        // Resets the backoff so a failure after this manual reload waits 3 s again; the bar stays
        // up until a page finishes.
        btnRetry.setOnClickListener {
            retryDelayMs = 3000L
            offlineText.text = "Reconnecting…"
            web.loadUrl("https://atlas-server.example/cyber-protect/chat")
        }

        web.loadUrl("https://atlas-server.example/cyber-protect/chat?v=${BuildConfig.VERSION_NAME}")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val web = findViewById<WebView>(R.id.webView)
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    inner class Bridge {
        @JavascriptInterface
        fun queueOffline(path: String, bodyJson: String) {
            OfflineQueue.enqueue(applicationContext, path, bodyJson)
        }

        @JavascriptInterface
        fun pendingCount(): Int = OfflineQueue.pendingCount(applicationContext)
    }
}
