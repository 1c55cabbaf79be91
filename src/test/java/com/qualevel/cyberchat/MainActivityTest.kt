/*
 * Drives MainActivity with Robolectric's paused main looper. Tests call the WebView client's error
 * and finish callbacks by hand, then advance virtual time to see when reloads happen. They cover
 * the first load, the JavaScript bridge and the queued unique push work. They also cover the
 * reload backoff, the offline bar, the retry button and back navigation.
 */
package com.qualevel.cyberchat

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Delayed reloads run only when the tests advance this looper's clock with idleFor.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = launchChat()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)
    private val bar = activity.findViewById<View>(R.id.offlineBar)
    private val offlineText = activity.findViewById<TextView>(R.id.offlineText)

    /** The error, then its error page's finished load, as the WebView reports them. */
    @Suppress("DEPRECATION")
    private fun failLoad(url: String) = web.webViewClient.run {
        // WebView reports a failed load as this error followed by a finished load of the error
        // page, so both calls are needed.
        onReceivedError(webView, -2, "offline", url)
        onPageFinished(webView, url)
    }

    @Test
    fun startLoadsTheChatRegistersTheBridgeAndSchedulesThePush() {
        assertEquals("$CHAT?v=0.5.0", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("AtlasChatNative") is MainActivity.Bridge)
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("atlas-cyber-chat-push").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    /**
     * Sets the last URL to about:blank so that a reload shows up. It then fails the chat URL and
     * checks the timing: no reload 1 ms before the delay, and a reload of the bare chat URL
     * exactly at it. For 3000, the page is still blank at 2999 ms and shows the chat URL at 3000
     * ms.
     */
    private fun assertReloadAfter(delayMs: Long) {
        webView.loadUrl("about:blank")
        failLoad("$CHAT?v=0.5.0")
        looper.idleFor(Duration.ofMillis(delayMs - 1))
        assertEquals("about:blank", web.lastLoadedUrl)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(CHAT, web.lastLoadedUrl)
    }

    @Test
    fun chatServerErrorsShowTheOfflineBarAndBackOffUntilALoadFinishes() {
        // A failing asset URL must neither schedule a reload nor show the bar. Thirty idle seconds
        // with the first URL unchanged prove both.
        failLoad("https://cdn.example/app.js")
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(View.GONE, bar.visibility)
        assertEquals("$CHAT?v=0.5.0", web.lastLoadedUrl)

        // Each failure doubles the wait, starting at 3000 ms and capped at 30000 ms. Each call's
        // failure sets the delay for the next call.
        listOf(3000L, 6000L, 12000L, 24000L, 30000L, 30000L).forEach { assertReloadAfter(it) }
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Offline — reconnecting…", offlineText.text.toString())

        // A finished load of the chat hides the bar and resets the backoff, so the next failure
        // waits 3000 ms again.
        web.webViewClient.onPageFinished(webView, CHAT)
        assertEquals(View.GONE, bar.visibility)
        assertReloadAfter(3000L)
    }

    @Test
    fun retryReloadsAtOnceAndRestartsTheBackoff() {
        failLoad("$CHAT?v=0.5.0")
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(CHAT, web.lastLoadedUrl)
        assertEquals("Reconnecting…", offlineText.text.toString())
        // Runs whatever the failure and the retry left queued. After that, a new failure starts
        // from the first delay.
        looper.runToEndOfTasks()
        assertReloadAfter(3000L)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInTheWebViewThenLeaves() {
        // Two history entries let the first back press go back. After that there is no earlier
        // entry, so the second press finishes the activity.
        web.pushEntryToHistory(CHAT)
        web.pushEntryToHistory("$CHAT/settings")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
