/*
 * Upgrades a plain chat notification with the server's preview and thumbnail for one event, whose
 * id, scope and binding arrive in the work input. It reads the stored state under the lock. It
 * gives up quietly if the scope or binding has changed, or if the event is no longer kept under
 * notificationEvents. Otherwise it posts the preview request and shows the richer notification. It
 * always returns success, so a failed preview is never retried.
 */
package net.calladex.mobile

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Fetches a notified event's preview and thumbnail from the chat server and shows them. */
class ChatPreviewWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val state = synchronized(ChatPollingStore.lock) { ChatPollingStore.read(applicationContext) } ?: return Result.success()
        // A scope or binding other than the one the event was queued for shows nothing.
        if (state.optString("scope") != inputData.getString("scope") ||
            state.optString("bindingId") != inputData.getString("bindingId")) return Result.success()
        val id = inputData.getString("eventId") ?: return Result.success()
        val event = state.optJSONObject("notificationEvents")?.optJSONObject(id) ?: return Result.success()
        try {
            val preview = ChatRichNotifications.post(state, "/api/chat/settings/device/preview",
                ChatRichNotifications.request(state, id))
            // The thumbnail is fetched from the URL in the preview reply, using the same stored
            // state as the request.
            val picture = ChatRichNotifications.thumbnail(applicationContext, state, preview)
            ChatRichNotifications.show(applicationContext, state, event, preview, picture)
        } catch (_: Exception) {
            // A failed fetch leaves the plain notification as it is.
        }
        return Result.success()
    }
}
