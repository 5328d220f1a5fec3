/*
 * Polls the chat server for the stored device and binding and turns each new event into a queued
 * notification. It reads a snapshot under the lock and makes the network call outside it. Then it
 * re-reads the state under the lock and applies the results only if the generation has not
 * changed. Queued event ids are appended to seen, which is capped at the newest 200 and saved with
 * the rest of the state. A SecurityException ends the checks for that generation; any other
 * failure asks WorkManager to retry.
 */
package net.calladex.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject

/** The periodic background check: shows the chat server's new events for the stored binding. */
class ChatPollingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // With no stored state there is nothing to check, so the run succeeds without calling the
        // server.
        val snapshot = synchronized(ChatPollingStore.lock) { ChatPollingStore.read(applicationContext) } ?: return Result.success()
        return try {
            // The request is made while the lock is not held; a reply with no events array counts
            // as no events.
            val events = ChatRichNotifications.post(snapshot, "/api/chat/settings/device/check", JSONObject()
                .put("deviceId", snapshot.getString("deviceId")).put("bindingId", snapshot.optString("bindingId")))
                .optJSONArray("events") ?: JSONArray()
            synchronized(ChatPollingStore.lock) {
                // State may have been stopped while the request ran; the results are then dropped.
                val state = ChatPollingStore.read(applicationContext) ?: return Result.success()
                // Events fetched for an older session are dropped.
                if (state.optString("generation") != snapshot.optString("generation")) return Result.success()
                val seen = state.optJSONArray("seen") ?: JSONArray()
                for (index in 0 until events.length()) {
                    val event = events.optJSONObject(index) ?: continue
                    val eventId = event.optString("eventId")
                    // Skips events with no id, and events whose account or binding differs from
                    // the current state.
                    if (eventId.isEmpty() || event.optString("accountId") != state.optString("accountId") ||
                        event.optString("bindingId") != state.optString("bindingId")) continue
                    // seen grows as events are queued, so an id repeated within one reply is also
                    // shown once.
                    if ((0 until seen.length()).none { seen.optString(it) == eventId }) {
                        ChatRichNotifications.queue(applicationContext, state, event)
                        seen.put(eventId)
                    }
                }
                // Keep only the newest 200 seen ids.
                val retained = JSONArray()
                // For example, 230 ids keep indexes 30 to 229; with 200 or fewer the start is 0
                // and all are kept.
                for (index in maxOf(0, seen.length() - 200) until seen.length()) retained.put(seen.getString(index))
                ChatPollingStore.save(applicationContext, state.put("seen", retained))
            }
            Result.success()
        } catch (error: SecurityException) {
            // Checks stop only if the session that failed is still the current generation.
            ChatPollingStore.stopIfCurrent(applicationContext, snapshot)
            // Success, because stopIfCurrent has already cancelled the check when the failed
            // generation was current.
            Result.success()
        } catch (e: Exception) {
            // configure set exponential backoff for the retry.
            Result.retry()
        }
    }
}
