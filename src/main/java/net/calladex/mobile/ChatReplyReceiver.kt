/*
 * Handles reply and retry broadcasts from chat notifications, but only while the device is
 * unlocked. Under ChatPollingStore.lock it checks the broadcast's scope and bindingId against the
 * stored state. A retry reuses an existing pending reply; a new reply has its typed text checked
 * and is recorded under a random UUID. It then refreshes the notification with a queued status and
 * enqueues a unique ChatReplyWorker job named after the reply id, which waits for a network
 * connection.
 */
package net.calladex.mobile

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.RemoteInput
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONObject
import java.util.UUID

/**
 * Receives inline RemoteInput replies and retry taps from chat notifications,
 * stores new replies as pending and queues [ChatReplyWorker] to send them.
 */
class ChatReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, so only the two notification actions ever reach the
        // stored state.
        if (intent.action !in listOf(ChatRichNotifications.REPLY, ChatRichNotifications.RETRY)) return
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Replies and retries that arrive while the device is locked are dropped without any
        // notification update.
        if (keyguard.isDeviceLocked) return
        synchronized(ChatPollingStore.lock) {
            val state = ChatPollingStore.read(context) ?: return
            // A broadcast from a notification tied to another scope or binding is ignored, so a
            // reply is never filed against a different session.
            if (state.optString("scope") != intent.getStringExtra("scope") ||
                state.optString("bindingId") != intent.getStringExtra("bindingId")) return
            val pending = state.optJSONObject("pendingReplies") ?: JSONObject()
            val id: String
            if (intent.action == ChatRichNotifications.RETRY) {
                id = intent.getStringExtra("replyId") ?: return
                // Retry only re-enqueues a reply that is still pending; once the worker has
                // removed it after sending, the tap does nothing.
                if (!pending.has(id)) return
            } else {
                val results = RemoteInput.getResultsFromIntent(intent) ?: return
                val text = results.getCharSequence(ChatRichNotifications.INPUT)?.toString()?.trim().orEmpty()
                // Rejects blank text and text over 4,000 characters after trimming, and refuses
                // new replies once 20 are already pending.
                if (text.isEmpty() || text.length > 4_000 || pending.length() >= 20) return
                val events = state.optJSONObject("notificationEvents") ?: return
                val event = events.optJSONObject(intent.getStringExtra("eventId").orEmpty()) ?: return
                // Events of kind followup cannot receive an inline reply.
                if (event.optString("kind") == "followup") return
                id = UUID.randomUUID().toString()
                // The event is stored with the reply, so the worker and later retries can rebuild
                // the notification and request from the pending entry alone.
                pending.put(id, JSONObject().put("text", text).put("event", event))
                state.put("pendingReplies", pending)
                ChatPollingStore.save(context, state)
            }
            val event = pending.getJSONObject(id).getJSONObject("event")
            ChatRichNotifications.show(context, state, event,
                status = "Reply queued · waiting for connection")
            val request = OneTimeWorkRequestBuilder<ChatReplyWorker>()
                .setInputData(workDataOf("replyId" to id,
                    "scope" to state.optString("scope"), "bindingId" to state.optString("bindingId")))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            // With KEEP, a second enqueue for the same reply id leaves work of that name in place
            // while it is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork("chat-reply:$id", ExistingWorkPolicy.KEEP, request.build())
        }
    }
}
