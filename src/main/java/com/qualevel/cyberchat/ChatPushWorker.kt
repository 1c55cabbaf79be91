package com.qualevel.cyberchat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Basic background sync — flushes offline queue and can post local notification when messages pending. */
class ChatPushWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {
    /** Waits for its flush to finish, so the count read below holds only what is still pending. */
    override fun doWork(): Result {
        OfflineQueue.flushPending(applicationContext).get()
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = "atlas_cyber_chat"
        // Creating a channel that already exists has no effect, so this runs every time to make
        // sure it exists before notify.
        nm.createNotificationChannel(NotificationChannel(ch, "Atlas Cyber Chat", NotificationManager.IMPORTANCE_DEFAULT))
        val pending = OfflineQueue.pendingCount(applicationContext)
        if (pending > 0) {
            val n = NotificationCompat.Builder(applicationContext, ch)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Atlas Cyber Chat")
                .setContentText("$pending message(s) waiting to send")
                .setAutoCancel(true)
                .build()
            // A fixed id makes each run replace the earlier notification instead of adding
            // another.
            nm.notify(4401, n)
        }
        return Result.success()
    }
}
