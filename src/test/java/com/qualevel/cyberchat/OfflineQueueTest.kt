package com.qualevel.cyberchat

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ChatServerStub

@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    private val activity = launchChat()
    private val web = activity.findViewById<WebView>(R.id.webView)
    /** The bridge object as page scripts reach it. */
    private val bridge = shadowOf(web).getJavascriptInterface("AtlasChatNative") as MainActivity.Bridge

    @Test
    fun bridgeQueuesMessagesAndDropsAPathWithoutLeadingSlash() {
        bridge.queueOffline("/api/messages", """{"text":"one"}""")
        bridge.queueOffline("/api/messages", """{"text":"two"}""")
        bridge.queueOffline("api/messages", """{"text":"three"}""")
        assertEquals(2, bridge.pendingCount())
    }

    @Test
    fun finishedLoadSendsTheQueueInOrderAndKeepsWhatTheServerRefuses() {
        ChatServerStub().use { server ->
            bridge.queueOffline("/api/messages", """{"text":"one"}""")
            bridge.queueOffline("/api/messages", "not json")
            bridge.queueOffline("/api/read", """{"id":7}""")
            shadowOf(web).webViewClient.onPageFinished(web, CHAT)
            // Counted sleeps: Robolectric's clock is paused.
            repeat(100) { if (bridge.pendingCount() == 3) Thread.sleep(100) }
            assertEquals(1, bridge.pendingCount())
            assertEquals(
                listOf("/api/messages" to """{"text":"one"}""", "/api/read" to """{"id":7}"""),
                server.received.toList()
            )
        }
    }
}
