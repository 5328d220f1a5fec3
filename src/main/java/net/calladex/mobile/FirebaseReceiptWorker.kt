/*
 * Uploads a refreshed push token and up to 30 queued delivery receipts for the stored binding,
 * then removes what was sent from the store. It works from a snapshot read under
 * ChatPollingStore.lock and makes the HTTP calls outside the lock. It then reconciles against a
 * fresh read, but only if the generation is unchanged. An authorization failure ends the stored
 * session through stopIfCurrent, other errors retry with backoff, and receipts still left cause
 * another run to be queued.
 */
package net.calladex.mobile

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Uploads a pending push token and queued delivery receipts for the current binding. */
class FirebaseReceiptWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Returns normally only for a 2xx response whose JSON has success true. A 401, a 403 or the
     * inactive-account message becomes SecurityException, which doWork treats as an ended session;
     * every other failure throws IllegalStateException through error.
     */
    private fun post(store: JSONObject, route: String, body: JSONObject) {
        val url = URL("${store.getString("base")}$route")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            // Redirects are not followed, so a 3xx response reaches the non-2xx check and fails.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${store.getString("token")}")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode == 401 || connection.responseCode == 403) throw SecurityException("Session expired")
            if (connection.responseCode !in 200..299) error("Check failed.")
            val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val payload = JSONObject(raw)
            if (!payload.optBoolean("success") && payload.optString("message") == "Please sign in with an active chat account.") {
                throw SecurityException("Session expired")
            }
            if (!payload.optBoolean("success")) error("Check failed.")
        } finally { connection.disconnect() }
    }

    override fun doWork(): Result {
        val snapshot = synchronized(ChatPollingStore.lock) { ChatPollingStore.read(applicationContext) } ?: return Result.success()
        // Without a bindingId there is nothing to report against, so the work ends without a
        // retry.
        if (snapshot.optString("bindingId").isEmpty()) return Result.success()
        return try {
            val token = snapshot.optString("pendingToken")
            // The token goes first; if that POST throws, no receipts are sent in this run and
            // pendingToken stays stored.
            if (token.isNotEmpty()) {
                post(snapshot, "/api/chat/settings/device", JSONObject()
                    .put("deviceId", snapshot.getString("deviceId")).put("pushToken", token)
                    .put("provider", "fcm").put("bindingId", snapshot.getString("bindingId"))
                    .put("channelId", snapshot.getString("channel")).put("refreshOnly", true).put("enabled", true))
            }
            val queue = snapshot.optJSONArray("pendingReceipts") ?: JSONArray()
            val batch = JSONArray()
            // Only the oldest 30 receipts go per run: a queue of 45 sends 30 and leaves 15 for the
            // next queued run.
            repeat(minOf(30, queue.length())) { batch.put(queue.getString(it)) }
            if (batch.length() > 0) post(snapshot, "/api/chat/settings/device/received-batch",
                JSONObject().put("deviceId", snapshot.getString("deviceId")).put("eventIds", batch))
            synchronized(ChatPollingStore.lock) {
                val latest = ChatPollingStore.read(applicationContext) ?: return Result.success()
                // A changed generation means the stored queue belongs to another session, so
                // nothing is removed.
                if (latest.optString("generation") != snapshot.optString("generation")) return Result.success()
                // pendingToken is cleared only if it still equals the token that was sent; a newer
                // token stored during the upload stays for the next run.
                if (latest.optString("pendingToken") == token) latest.remove("pendingToken")
                val remaining = JSONArray()
                val latestQueue = latest.optJSONArray("pendingReceipts") ?: JSONArray()
                // The queue is rebuilt from the fresh read, keeping every entry that matches no
                // sent id. Receipts added during the upload survive, while repeated copies of a
                // sent id are all dropped.
                for (index in 0 until latestQueue.length()) {
                    if ((0 until batch.length()).none { batch.optString(it) == latestQueue.optString(index) }) {
                        remaining.put(latestQueue.getString(index))
                    }
                }
                latest.put("pendingReceipts", remaining)
                ChatPollingStore.save(applicationContext, latest)
                // Called while this work is still running, so APPEND_OR_REPLACE chains the new run
                // behind it under the same unique name.
                if (remaining.length() > 0) enqueue(applicationContext)
            }
            Result.success()
        } catch (error: SecurityException) {
            ChatPollingStore.stopIfCurrent(applicationContext, snapshot)
            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so the first run is followed by up to eight retries
            // using the backoff from enqueue, after which the work fails.
            if (runAttemptCount < 8) Result.retry() else Result.failure()
        }
    }
    companion object {
        /**
         * Under the shared unique name, a new request waits behind any unfinished one, or replaces
         * a chain whose earlier work failed or was cancelled. Retries back off exponentially from
         * 30 seconds.
         */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork("calladex-fcm-receipts",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequestBuilder<FirebaseReceiptWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
        }
    }
}
