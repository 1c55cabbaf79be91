/*
 * Stores outgoing chat requests as a JSON array in private SharedPreferences and posts them to the
 * chat server later. enqueue appends under the object's lock, pendingCount reads the stored
 * array's length, and flushPending posts a snapshot on a single background thread. Items that fail
 * to post stay queued, and anything appended while a flush is posting is kept after them.
 */
package com.qualevel.cyberchat

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

object OfflineQueue {
    private const val PREF = "acp_chat_offline"
    private const val KEY = "queue"
    /**
     * One thread means flushes run one at a time, so two flushes never post the same snapshot
     * together.
     */
    private val exec = Executors.newSingleThreadExecutor()

    fun init(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    /**
     * Locks the object, the same monitor the flush takes while merging, so an append cannot fall
     * between the flush's read and its write.
     */
    @Synchronized
    fun enqueue(ctx: Context, path: String, bodyJson: String) {
        // Paths that serverUrl rejects are dropped here and never stored.
        if (serverUrl(path) == null) return
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        arr.put(JSONObject().put("path", path).put("body", bodyJson).put("ts", System.currentTimeMillis()))
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun pendingCount(ctx: Context): Int {
        val arr = JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]"))
        return arr.length()
    }

    /** Queues a flush on the queue's thread. The returned Future is done once that flush has run. */
    fun flushPending(ctx: Context): Future<*> {
        return exec.submit {
            val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(KEY, "[]"))
            if (arr.length() == 0) return@submit
            // Keep only the items that failed to send
            val remain = JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val ok = post(item.getString("path"), item.optString("body"))
                if (!ok) remain.put(item)
            }
            // Keep what was queued while this flush was posting.
            synchronized(this) {
                val now = JSONArray(prefs.getString(KEY, "[]"))
                for (i in arr.length() until now.length()) remain.put(now.get(i))
                prefs.edit().putString(KEY, remain.toString()).apply()
            }
        }
    }

    private fun serverUrl(path: String): URL? {
        // "/send" is accepted, while "send" returns null and the request is never made.
        if (!path.startsWith("/")) return null
        return try {
            // The fixed host is prefixed to the path, and the result is rejected if the host
            // changed or credentials appeared in the URL.
            URL("https://atlas-server.example$path").takeIf { it.host == "atlas-server.example" && it.userInfo == null }
        } catch (_: Exception) {
            null
        }
    }

    private fun post(path: String, body: String): Boolean {
        return try {
            val url = serverUrl(path) ?: return false
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 25000
                readTimeout = 40000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // disconnect runs whether the write or the response read succeeds or throws.
            val code = try {
                OutputStreamWriter(c.outputStream).use { it.write(body) }
                c.responseCode
            } finally {
                c.disconnect()
            }
            // Only 2xx responses count as sent; any exception returns false, which keeps the item
            // queued.
            code in 200..299
        } catch (_: Exception) {
            false
        }
    }
}
