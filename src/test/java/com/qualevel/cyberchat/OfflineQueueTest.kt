/*
 * Tests the offline queue through the bridge that the page sees as AtlasChatNative, and through
 * OfflineQueue.flushPending. Queueing drops a path without a leading slash. A finished chat load
 * sends the queued entries to the local server in their queued order, and keeps any the server
 * refuses. An entry queued while a flush is mid-post is not lost.
 */
package com.qualevel.cyberchat

import android.webkit.WebView
import java.net.InetAddress
import java.net.ServerSocket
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
    private val bridge = shadowOf(web).getJavascriptInterface("AtlasChatNative") as MainActivity.Bridge

    @Test
    fun bridgeQueuesMessagesAndDropsAPathWithoutLeadingSlash() {
        bridge.queueOffline("/api/messages", """{"text":"one"}""")
        bridge.queueOffline("/api/messages", """{"text":"two"}""")
        // This path has no leading slash, so it is not queued and the count stays at 2.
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
            // The flush completes off the test thread. The test polls in 100 ms steps, up to 100
            // times, while all three entries are still pending.
            repeat(100) { if (bridge.pendingCount() == 3) Thread.sleep(100) }
            // Only the non-JSON body, refused with 400, remains. The other two arrive in the order
            // they were queued.
            assertEquals(1, bridge.pendingCount())
            assertEquals(
                listOf("/api/messages" to """{"text":"one"}""", "/api/read" to """{"id":7}"""),
                server.received.toList()
            )
        }
    }

    @Test
    fun messageQueuedWhileAFlushIsPostingIsKept() {
        bridge.queueOffline("/api/messages", """{"text":"one"}""")
        // This plain socket accepts the connection but never answers, which holds the flush in the
        // middle of its post.
        ServerSocket(443, 1, InetAddress.getLoopbackAddress()).use { server ->
            val flush = OfflineQueue.flushPending(activity)
            // Queues the second message after the connection is accepted, while the first one is
            // in flight. Closing the socket then ends that post without success.
            server.accept().use { bridge.queueOffline("/api/messages", """{"text":"two"}""") }
            flush.get()
        }
        // Both entries survive: the one whose post failed and the one queued during the flush.
        assertEquals(2, bridge.pendingCount())
    }
}
