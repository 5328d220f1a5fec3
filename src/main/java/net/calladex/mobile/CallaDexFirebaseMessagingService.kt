/*
 * Turns incoming push messages whose "body" data field holds JSON into chat notifications, and
 * records their event ids for receipts. Both callbacks read and save the state from
 * ChatPollingStore while holding its lock, so each read-modify-save runs whole against other
 * holders of that lock. A message must be of type "chat", match the stored accountId and a
 * non-empty bindingId, and carry an eventId. Each path that saves ends with
 * FirebaseReceiptWorker.enqueue.
 */
package net.calladex.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

import org.json.JSONArray
import org.json.JSONObject

class CallaDexFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val raw = message.data["body"] ?: return
    // Malformed JSON is dropped silently.
    val payload = try { JSONObject(raw) } catch (_: Exception) { return }
    synchronized(ChatPollingStore.lock) {
      val state = ChatPollingStore.read(this) ?: return
      if (payload.optString("type") != "chat" || payload.optString("accountId") != state.optString("accountId")) return
      val binding = payload.optString("bindingId")
      if (binding.isEmpty() || binding != state.optString("bindingId")) return
      val eventId = payload.optString("eventId")
      if (eventId.isEmpty()) return
      val seen = state.optJSONArray("seen") ?: JSONArray()
      var exists = false
      for (i in 0 until seen.length()) if (seen.optString(i) == eventId) { exists = true; break }
      // A duplicate eventId gets no second notification but still reaches the receipt queue below.
      if (!exists) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val channel = state.getString("channel")
        // Needs POST_NOTIFICATIONS from Android 13, notifications enabled, and, from Android 8, a
        // stored channel that is not blocked; a missing channel does not block.
        if (permitted && manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE)) ChatRichNotifications.queue(this, state, payload)
        // Recorded even when the notification was suppressed.
        seen.put(eventId)
      }
      val nextSeen = JSONArray()
      // Keeps the newest 200 ids; with 205 entries, indices 5 to 204 survive.
      for (i in maxOf(0, seen.length() - 200) until seen.length()) nextSeen.put(seen.getString(i))
      val queue = state.optJSONArray("pendingReceipts") ?: JSONArray()
      var queued = false
      for (i in 0 until queue.length()) if (queue.optString(i) == eventId) { queued = true; break }
      if (!queued) queue.put(eventId)
      val nextQueue = JSONArray()
      // The receipt queue keeps the newest 500 ids.
      for (i in maxOf(0, queue.length() - 500) until queue.length()) nextQueue.put(queue.getString(i))
      state.put("seen", nextSeen).put("pendingReceipts", nextQueue)
      ChatPollingStore.save(this, state)
      FirebaseReceiptWorker.enqueue(this)
    }
  }
  override fun onNewToken(token: String) {
    super.onNewToken(token)
    synchronized(ChatPollingStore.lock) {
      val state = ChatPollingStore.read(this) ?: return
      // A token is stored only while a binding exists.
      if (state.optString("bindingId").isEmpty()) return
      state.put("pendingToken", token)
      ChatPollingStore.save(this, state)
      FirebaseReceiptWorker.enqueue(this)
    }
  }
}
