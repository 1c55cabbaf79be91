/*
 * Runs the push worker against the test application under Robolectric and checks two things: what
 * reached the local chat server, and what the shadowed notification manager holds afterwards. In
 * the first test, one valid message and one invalid message are queued. The server keeps only JSON
 * bodies, so one message stays pending, and the worker reports it in a notification. In the second
 * test, an empty queue gives success and posts no notification.
 */
package com.qualevel.cyberchat

import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatServerStub

@RunWith(RobolectricTestRunner::class)
class ChatPushWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Builds a fresh worker each call and runs doWork directly on the test thread, so each
     * assertion sees the finished result.
     */
    private fun doWork() =
        TestWorkerBuilder.from(app, ChatPushWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    @Test
    fun doWorkFlushesThenTellsWhatIsStillPending() {
        ChatServerStub().use { server ->
            OfflineQueue.enqueue(app, "/api/messages", """{"text":"one"}""")
            // The server answers this body with 400, so it is the one entry still queued when the
            // notification is checked.
            OfflineQueue.enqueue(app, "/api/messages", "not json")
            assertEquals(ListenableWorker.Result.success(), doWork())
            assertEquals(listOf("/api/messages" to """{"text":"one"}"""), server.received.toList())
            assertEquals("1 message(s) waiting to send", shadowOf(notifications.getNotification(4401)).contentText)
        }
    }

    @Test
    fun doWorkPostsNothingWhenNothingIsPending() {
        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals(0, notifications.size())
    }
}
