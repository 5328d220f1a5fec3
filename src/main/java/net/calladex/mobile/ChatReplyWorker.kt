/*
 * Sends one pending reply that ChatReplyReceiver recorded. It reads the stored state, checks that
 * scope and bindingId still match the work input, and posts the text with the reply id as
 * clientMessageId. On success it removes the entry from pendingReplies, but only if the stored
 * state still describes the same session. Any error leaves the entry pending and shows a Retry
 * action on the notification.
 */
package net.calladex.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Sends a previously accepted reply with the original client message id. */
class ChatReplyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Missing state, a changed session or an already removed reply all end as success, so
        // WorkManager never retries work that no longer applies.
        val state = synchronized(ChatPollingStore.lock) { ChatPollingStore.read(applicationContext) } ?: return Result.success()
        if (state.optString("scope") != inputData.getString("scope") ||
            state.optString("bindingId") != inputData.getString("bindingId")) return Result.success()
        val id = inputData.getString("replyId") ?: return Result.success()
        val pending = state.optJSONObject("pendingReplies")
        val item = pending?.optJSONObject(id) ?: return Result.success()
        val event = item.getJSONObject("event")
        ChatRichNotifications.show(applicationContext, state, event, status = "Sending reply...")
        return try {
            val body = ChatRichNotifications.request(state, event.getString("eventId"))
                .put("text", item.getString("text")).put("clientMessageId", id)
            ChatRichNotifications.post(state, "/api/chat/settings/device/reply", body)
            synchronized(ChatPollingStore.lock) {
                val latest = ChatPollingStore.read(applicationContext)
                // The POST ran outside the lock, so the state is read again here; if
                // ChatRichNotifications.same reports a change, the pending entry is left
                // untouched.
                if (ChatRichNotifications.same(latest, state)) {
                    latest!!.optJSONObject("pendingReplies")?.remove(id)
                    ChatPollingStore.save(applicationContext, latest)
                }
            }
            ChatRichNotifications.show(applicationContext, state, event, status = "Reply sent")
            Result.success()
        } catch (e: Exception) {
            ChatRichNotifications.show(applicationContext, state, event,
                status = "Reply not sent · tap Retry or open CallaDex", retryId = id)
            // Failure instead of retry: a resend waits for the user's Retry tap, which can enqueue
            // new work under the same name once this one has finished.
            Result.failure()
        }
    }
}
