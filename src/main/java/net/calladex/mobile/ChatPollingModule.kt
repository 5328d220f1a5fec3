/*
 * Connects the React Native JS side to one persisted chat notification state held by
 * ChatPollingStore. Every method that reads or saves that state does so inside
 * ChatPollingStore.lock. configure sets up a periodic WorkManager check every 15 minutes.
 * configurePush cancels that check and enqueues FirebaseReceiptWorker instead. The other methods
 * edit parts of the state (preview display, open conversation, seen event ids, pending receipts),
 * while notification intents and worker messages reach JS as device events through a static weak
 * reference set in init.
 */
package net.calladex.mobile

import android.content.Intent
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class ChatPollingModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  init {
    // Each new module instance replaces the reference that messageEvent uses; it is weak, so a
    // torn-down context is not kept alive by the companion.
    bridge = WeakReference(context)

    // Forward chat notification intents to JS.
    context.addActivityEventListener(object : BaseActivityEventListener() {
      // An already running activity receives the tapped notification here; the extra is removed
      // after emitting, so a later read of the same intent finds nothing to forward.
      override fun onNewIntent(intent: Intent) {
        val payload = intent.getStringExtra("calladexChatEvent") ?: return
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("CallaDexChatNotification", payload)
        intent.removeExtra("calladexChatEvent")
      }
    })
  }

  override fun getName() = "ChatPolling"

  @ReactMethod
  fun configure(base: String, token: String, deviceId: String, accountId: String, channel: String, scope: String, promise: Promise) {
    try {
      // A malformed URL throws and a failed require throws IllegalArgumentException; both land in
      // the catch and reject with CHAT_POLL_CONFIG.
      require(URL(base).protocol == "https")
      require(token.isNotEmpty() && deviceId.isNotEmpty() && accountId.isNotEmpty())
      require(channel in listOf("calladex-chat", "calladex-chat-silent"))
      synchronized(ChatPollingStore.lock) {
        val existing = ChatPollingStore.read(context)
        // Seen ids carry over only for the same account; switching from one account to another
        // starts with an empty list, so the old account's ids cannot suppress the new one's
        // events.
        val seen = if (existing?.optString("accountId") == accountId) {
          existing.optJSONArray("seen") ?: JSONArray()
        } else {
          JSONArray()
        }
        // Every call writes a new random generation, so two saves with identical arguments still
        // differ in this field.
        val state = JSONObject().put("base", base.trimEnd('/')).put("token", token).put("deviceId", deviceId).put("accountId", accountId).put("scope", scope).put("channel", channel).put("seen", seen).put("generation", UUID.randomUUID().toString())
        // Binding, previews, open conversation and pending data are kept only when both account
        // and scope match; a scope change on the same account keeps seen ids but drops these keys.
        if (
          existing != null &&
          existing.optString("accountId") == accountId &&
          existing.optString("scope") == scope
        ) {
          listOf(
            "bindingId",
            "previews",
            "openConversation",
            "notificationEvents",
            "pendingReplies",
            "replyStatus"
          ).forEach { key ->
            if (existing.has(key)) state.put(key, existing.get(key))
          }
        }
          ChatPollingStore.save(context, state)
          // The job runs only with a network connection and a battery that is not low, and failed
          // runs retry with exponential backoff starting at 15 minutes.
          val request = PeriodicWorkRequest.Builder(ChatPollingWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .build()
          // UPDATE keeps a job already enqueued under this unique name and updates its request, so
          // repeated configure calls do not stack workers.
          WorkManager.getInstance(context).enqueueUniquePeriodicWork("calladex-chat-database-check", ExistingPeriodicWorkPolicy.UPDATE, request)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CHAT_POLL_CONFIG", "Background notifications could not be configured.", error)
    }
  }

  @ReactMethod
  fun configurePush(
    base: String,
    token: String,
    deviceId: String,
    accountId: String,
    channel: String,
    bindingId: String,
    fcmToken: String,
    scope: String,
    promise: Promise
  ) {
    try {
      require(URL(base).protocol == "https")
      require(token.isNotEmpty() && deviceId.isNotEmpty() && accountId.isNotEmpty())
      // bindingId must be nonempty and contain only letters, digits, underscore or hyphen; an
      // empty id or "a b" rejects with CHAT_PUSH_CONFIG.
      require(Regex("[A-Za-z0-9_-]+").matches(bindingId))
      require(channel in listOf("calladex-chat", "calladex-chat-silent"))
      synchronized(ChatPollingStore.lock) {
        val existing = ChatPollingStore.read(context)
        // Unlike configure, push mode also needs the same bindingId before it keeps seen ids and
        // pending receipts; any mismatch starts both lists empty.
        val sameScope =
          existing != null &&
          existing.optString("bindingId") == bindingId &&
          existing.optString("accountId") == accountId &&
          existing.optString("scope") == scope
        val state = JSONObject()
          .put("base", base.trimEnd('/'))
          .put("token", token)
          .put("deviceId", deviceId)
          .put("accountId", accountId)
          .put("scope", scope)
          .put("channel", channel)
          .put("bindingId", bindingId)
          .put("pendingToken", fcmToken)
          .put("seen", if (sameScope) existing?.optJSONArray("seen") ?: JSONArray() else JSONArray())
          .put("pendingReceipts", if (sameScope) existing?.optJSONArray("pendingReceipts") ?: JSONArray() else JSONArray())
          .put("generation", UUID.randomUUID().toString())
        if (existing != null && sameScope) {
          listOf("previews", "openConversation", "notificationEvents", "pendingReplies", "replyStatus")
            .forEach { key -> if (existing.has(key)) state.put(key, existing.get(key)) }
        }
        ChatPollingStore.save(context, state)
        // Push replaces polling: the periodic job enqueued by configure is cancelled before
        // receipt work is enqueued.
        WorkManager.getInstance(context).cancelUniqueWork("calladex-chat-database-check")
        FirebaseReceiptWorker.enqueue(context)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CHAT_PUSH_CONFIG", "Firebase notifications could not be configured.", error)
    }
  }

  @ReactMethod
  fun configureDisplay(previews: Boolean, bindingId: String, promise: Promise) {
    synchronized(ChatPollingStore.lock) {
      // With no stored state nothing changes, and the promise still resolves true.
      ChatPollingStore.read(context)?.let { state ->
        if (
          !state.optString("bindingId").isNullOrEmpty() &&
          state.optString("bindingId") != bindingId
        ) {
          promise.resolve(false)
          return
        }
        // Turning previews off removes the active CallaDex chat notifications;
        // other notifications of the app stay.
        if (state.optBoolean("previews", false) && !previews) {
          val manager =
            context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
              as android.app.NotificationManager
          manager.activeNotifications
            .filter { it.tag == "calladex-db" }
            .forEach { manager.cancel(it.tag, it.id) }
        }
        state.put("previews", previews).put("bindingId", bindingId)
        ChatPollingStore.save(context, state)
      }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun setOpenConversation(value: String, promise: Promise) {
    synchronized(ChatPollingStore.lock) {
      // Without stored state the value is dropped, yet the promise still resolves true.
      ChatPollingStore.read(context)?.let { state ->
        state.put("openConversation", value)
        ChatPollingStore.save(context, state)
      }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun selectAccountScope(accountId: String, scope: String, promise: Promise) {
    synchronized(ChatPollingStore.lock) {
      val existing = ChatPollingStore.read(context)
      // A different account or scope stops and clears the stored state.
      if (
        existing != null &&
        (
          existing.optString("accountId") != accountId ||
          existing.optString("scope") != scope
        )
      ) {
        // The same account and scope leave the state as it is, and no stored state means nothing
        // to stop.
        ChatPollingStore.stop(context)
      }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun getInitialNotification(promise: Promise) {
    // Reads the extra from the launching intent and clears it, resolving null when there is no
    // activity or no extra.
    val activity = context.getCurrentActivity()
    val payload = activity?.intent?.getStringExtra("calladexChatEvent")
    activity?.intent?.removeExtra("calladexChatEvent")
    promise.resolve(payload)
  }

  @ReactMethod
  fun presentEvents(value: String, promise: Promise) {
    try {
      val batch = JSONArray(value)
      // More than 30 events rejects with CHAT_NOTIFY, as does a value that is not a JSON array.
      require(batch.length() <= 30)
      synchronized(ChatPollingStore.lock) {
        val state = ChatPollingStore.read(context)
        if (state == null) {
          promise.resolve(false)
          return
        }
        val seen = state.optJSONArray("seen") ?: JSONArray()
        var pendingReceipts = state.optJSONArray("pendingReceipts") ?: JSONArray()
        for (index in 0 until batch.length()) {
          val event = batch.getJSONObject(index)
          val eventId = event.optString("eventId")
          // Events without an id, or for another account or binding, are skipped and get no
          // receipt.
          if (eventId.isEmpty() || event.optString("accountId") != state.optString("accountId") || event.optString("bindingId") != state.optString("bindingId")) {
            continue
          }
          // Events not seen before are shown; every event waits for a receipt.
          if (!(0 until seen.length()).any { seen.optString(it) == eventId }) {
            ChatRichNotifications.queue(context, state, event)
            seen.put(eventId)
          }
          if (!(0 until pendingReceipts.length()).any { pendingReceipts.optString(it) == eventId }) {
            pendingReceipts.put(eventId)
          }
        }
        // Keep only the newest 200 seen ids and the newest 500 pending receipts.
        val retained = JSONArray()
        // Trim example: 203 seen ids keep indices 3 to 202, dropping the three oldest; pending
        // receipts are capped at 500 the same way.
        for (index in max(0, seen.length() - 200) until seen.length()) retained.put(seen.optString(index))
        val retainedPendingReceipts = JSONArray()
        for (index in max(0, pendingReceipts.length() - 500) until pendingReceipts.length()) {
          retainedPendingReceipts.put(pendingReceipts.optString(index))
        }
        state.put("seen", retained)
          .put("pendingReceipts", retainedPendingReceipts)
        ChatPollingStore.save(context, state)
        // Deliver the pending receipts.
        FirebaseReceiptWorker.enqueue(context)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CHAT_NOTIFY", "Notifications could not be displayed.", error)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      ChatPollingStore.stop(context)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CHAT_POLL_STOP", "Background notifications could not be stopped.", error)
    }
  }

  @ReactMethod
  fun recordEvents(accountId: String, events: ReadableArray, promise: Promise) {
    try {
      require(events.size() <= 30)
      synchronized(ChatPollingStore.lock) {
        val state = ChatPollingStore.read(context)
        // Ids are recorded only when the stored account matches; with no state or another account
        // the promise resolves true without saving.
        if (state?.optString("accountId") == accountId) {
          val seen = state.optJSONArray("seen") ?: JSONArray()
          // Null entries are skipped, but duplicates are not filtered as in presentEvents, so a
          // repeated id takes two of the 200 slots.
          for (index in 0 until events.size()) events.getString(index)?.let { seen.put(it) }
          val retained = JSONArray()
          for (index in max(0, seen.length() - 200) until seen.length()) retained.put(seen.getString(index))
          state.put("seen", retained)
          ChatPollingStore.save(context, state)
        }
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CHAT_POLL_RECEIPT", "Notification receipt could not be saved.", error)
    }
  }

  companion object {
    private var bridge: WeakReference<ReactApplicationContext>? = null

    internal fun messageEvent(event: JSONObject) {
      // Returns quietly when no module has been created yet or its context has been collected.
      val context = bridge?.get() ?: return
      try {
        // Emits only while a React instance is active; otherwise the event is lost, not queued.
        if (context.hasActiveReactInstance()) {
          context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("CallaDexChatMessage", event.toString())
        }
      } catch (_: Exception) {
        // The event is dropped when JS cannot receive it.
      }
    }
  }
}
