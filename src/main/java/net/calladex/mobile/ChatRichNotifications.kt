/*
 * Turns incoming chat events into Android notifications and sends authenticated JSON requests to
 * the session's server. queue stores each event in the session, forwards it to the polling module,
 * posts a notification with generic text and schedules one network-bound ChatPreviewWorker per
 * event id. show does all its work under ChatPollingStore.lock. It re-reads the stored session and
 * stops when that session no longer matches the caller's. It can record a reply status, add Reply
 * or Retry actions, and swap the generic text for preview text and a picture. thumbnail fetches an
 * image or video attachment from the session's own server and decodes a bitmap no larger than
 * about 512 px.
 */
package net.calladex.mobile

import android.Manifest
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal object ChatRichNotifications {
  /**
   * INPUT is the RemoteInput result key; REPLY and RETRY are the broadcast actions that show puts
   * on intents for ChatReplyReceiver.
   */
  const val INPUT = "chat_reply_text"
  const val REPLY = "net.calladex.mobile.CHAT_REPLY"
  const val RETRY = "net.calladex.mobile.CHAT_REPLY_RETRY"

  /**
   * Sends body as JSON to base plus route with the session's bearer token. A 401 or 403 throws
   * SecurityException, and any other non-2xx status fails through error. A reply carrying
   * "Response" must equal "Successful" and is returned whole. Otherwise "success" must be true and
   * the "data" object is returned, or an empty object when it is absent.
   */
  fun post(
    session: JSONObject,
    route: String,
    body: JSONObject
  ): JSONObject {
    val connection = URL(session.getString("base") + route).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "POST"
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.doOutput = true
      // Redirects are not followed, so a 3xx status falls through to the non-2xx check and fails.
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
      connection.setRequestProperty("Content-Type", "application/json")
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
      if (connection.responseCode in listOf(401, 403)) throw SecurityException()
      if (connection.responseCode !in 200..299) error("Check failed.")
      val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
      return if (reply.has("Response")) {
        if (reply.optString("Response") != "Successful") error("Check failed.")
        reply
      } else {
        if (!reply.optBoolean("success")) error("Request not accepted")
        reply.optJSONObject("data") ?: JSONObject()
      }
    } finally {
      // Runs on success and on every thrown failure alike.
      connection.disconnect()
    }
  }

  /**
   * A missing deviceId throws JSONException, while a missing bindingId is sent as an empty string.
   */
  fun request(
    session: JSONObject,
    event: String
  ): JSONObject = JSONObject()
    .put("deviceId", session.getString("deviceId"))
    .put("bindingId", session.optString("bindingId"))
    .put("eventId", event)

  /**
   * Order matters: the event is stored and saved before show runs, because show re-reads the
   * stored session rather than trusting the argument.
   */
  fun queue(
    context: Context,
    session: JSONObject,
    event: JSONObject
  ) {
    val events = session.optJSONObject("notificationEvents") ?: JSONObject()
    events.put(event.getString("eventId"), event)
    // Keep at most 100 events, dropping the oldest together with its reply status.
    while (events.length() > 100) {
      // The first key in iteration order is treated as the oldest entry.
      val oldest = events.keys().next()
      events.remove(oldest)
      session.optJSONObject("replyStatus")?.remove(oldest)
    }
    session.put("notificationEvents", events)
    // Saving first means show's re-read finds this session, so its same check passes.
    ChatPollingStore.save(context, session)
    ChatPollingModule.messageEvent(event)
    // No preview is passed here, so the notification starts with the generic text.
    show(context, session, event)
    val work = OneTimeWorkRequestBuilder<ChatPreviewWorker>()
      .setInputData(
        workDataOf(
          "eventId" to event.getString("eventId"),
          "bindingId" to session.optString("bindingId"),
          "scope" to session.optString("scope")
        )
      )
      .setConstraints(
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
      )
      .apply {
        // Expedited requests exist only on API 31 and later; when quota runs out the work runs as
        // normal work instead of failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
      }
      .build()
    // The unique name is per event and uses KEEP, so queuing the same event id again does not
    // start a second worker while one is pending.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "chat-preview:" + event.getString("eventId"),
      ExistingWorkPolicy.KEEP,
      work
    )
  }

  /**
   * Compares the two sessions as strings. Missing keys read as "", so two objects that both lack
   * all three keys count as the same.
   */
  fun same(a: JSONObject?, b: JSONObject): Boolean =
    a != null &&
      a.optString("accountId") == b.optString("accountId") &&
      a.optString("scope") == b.optString("scope") &&
      a.optString("bindingId") == b.optString("bindingId")

  /**
   * A non-null status replaces the body, is recorded per event, and suppresses previews and the
   * Reply action. A retryId adds a Retry action.
   */
  fun show(
    context: Context,
    session: JSONObject,
    event: JSONObject,
    preview: JSONObject? = null,
    picture: Bitmap? = null,
    status: String? = null,
    retryId: String? = null
  ) {
    synchronized(ChatPollingStore.lock) {
    val saved = ChatPollingStore.read(context)
    // Also returns when nothing is stored, since same rejects null.
    if (!same(saved, session)) return
    // Once an event has a reply status, later plain updates such as a preview arriving leave the
    // status notification untouched.
    if (status == null && saved?.optJSONObject("replyStatus")?.has(event.getString("eventId")) == true) {
      return
    }
    if (status != null) {
      (saved!!.optJSONObject("replyStatus") ?: JSONObject()).apply {
        put(event.getString("eventId"), status)
        saved.put("replyStatus", this)
      }
      ChatPollingStore.save(context, saved)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
      as NotificationManager
    if (!manager.areNotificationsEnabled()) return
    // getMyMemoryState fills in this process's importance, which is used to tell whether the app
    // is in the foreground.
    val visible = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(visible)
    // Gives the key compared with openConversation: "delivery:" plus the assignment id, or
    // otherwise a JSON array string. For example, company c1 and receiver r2 give ["c1","r2"].
    val conversation = if (event.has("assignmentId")) {
      "delivery:" + event.optString("assignmentId")
    } else {
      JSONArray().put(event.optString("companyId")).put(event.optString("receiverId")).toString()
    }
    // No notification for the conversation currently open in the foreground.
    if (
      status == null &&
      visible.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
      saved?.optString("openConversation") == conversation
    ) {
      return
    }
    // The event id's hash, together with the "calladex-db" tag, identifies the notification, and
    // it also serves as the PendingIntent request code, so each event keeps its own intents.
    val id = event.getString("eventId").hashCode()
    // A preview only updates a notification that is still shown.
    if (preview != null && status == null && manager.activeNotifications.none { it.tag == "calladex-db" && it.id == id }) {
      return
    }
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which receives the full event JSON
    // as an extra.
    val intent = Intent(context, MainActivity::class.java).apply {
      action = Intent.ACTION_VIEW
      data = Uri.parse("calladex://chat")
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("calladexChatEvent", event.toString())
    }
    // FLAG_UPDATE_CURRENT makes a rebuilt notification's intent carry the newest event extras for
    // the same request code.
    val open = PendingIntent.getActivity(
      context,
      id,
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // Channels whose id ends in "silent" get default priority and no sound or vibration defaults.
    val silent = session.getString("channel").endsWith("silent")
    // Follow-up events always show fixed text, never preview text, and never get a Reply action.
    val hidden = event.optString("kind") == "followup"
    var body = if (hidden) {
      "A customer follow-up is due."
    } else {
      "You have a new message."
    }
    // Previews need the stored opt-in flag and an unlocked device at the moment of posting.
    val previews = saved?.optBoolean("previews", false) == true &&
      !(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked
    // Body precedence: status first, then non-blank preview text when previews are allowed, else
    // the generic text.
    if (status != null) body = status
    else if (previews && preview != null) {
      body = preview.optString("text").takeIf { it.isNotBlank() } ?: body
    }
    // Because of VISIBILITY_PRIVATE, the lock screen shows this content-free version instead.
    val publicVersion = NotificationCompat.Builder(context, session.getString("channel"))
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle("CallaDex")
      .setContentText("New message")
      .setContentIntent(open)
      .build()
    val builder = NotificationCompat.Builder(context, session.getString("channel"))
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(
        (
          if (previews && status == null) {
            preview?.optString("name")?.takeIf { it.isNotBlank() }
          } else {
            null
          }
        )?.take(100) ?: "CallaDex"
      )
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(if (silent) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
      .setDefaults(if (silent) 0 else NotificationCompat.DEFAULT_ALL)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(publicVersion)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(open)
    if (picture != null && previews && status == null) {
      // Replaces the BigTextStyle, keeping the body as the summary line.
      builder.setLargeIcon(picture).setStyle(
        NotificationCompat.BigPictureStyle()
          .bigPicture(picture)
          .setSummaryText(body)
      )
    }
    // The Reply action is shown only for non-follow-up events without a status, and when there is
    // no preview or the preview does not set canReply to false.
    if (!hidden && (preview == null || preview.optBoolean("canReply", true)) && status == null) {
      val reply = Intent(context, ChatReplyReceiver::class.java).apply {
        action = REPLY
        // The data URI differs per event and binding, so reply intents for different events never
        // compare as equal.
        data = Uri.parse(
          "calladex-reply://event/" +
            Uri.encode(event.getString("eventId")) +
            "/" +
            session.optString("bindingId")
        )
        putExtra("eventId", event.getString("eventId"))
        putExtra("scope", session.optString("scope"))
        putExtra("bindingId", session.optString("bindingId"))
      }
      // Remote input needs a mutable PendingIntent on Android 12+.
      val replyPending = PendingIntent.getBroadcast(
        context,
        id,
        reply,
        PendingIntent.FLAG_UPDATE_CURRENT or
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      )
      val action = NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_send,
        "Reply",
        replyPending
      )
        .addRemoteInput(RemoteInput.Builder(INPUT).setLabel("Reply").build())
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
        .setAllowGeneratedReplies(false)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The device must be unlocked before the reply is sent.
        action.setAuthenticationRequired(true)
      }
      builder.addAction(action.build())
    }
    if (retryId != null) {
      val retry = Intent(context, ChatReplyReceiver::class.java).apply {
        action = RETRY
        // As with Reply, the URI and the request code built from retryId's hash keep each retry's
        // PendingIntent distinct.
        data = Uri.parse("calladex-retry://reply/" + retryId)
        putExtra("replyId", retryId)
        putExtra("scope", session.optString("scope"))
        putExtra("bindingId", session.optString("bindingId"))
      }
      val retryAction = NotificationCompat.Action.Builder(
        android.R.drawable.ic_menu_send,
        "Retry",
        PendingIntent.getBroadcast(
          context,
          retryId.hashCode(),
          retry,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      )
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        retryAction.setAuthenticationRequired(true)
      }
      builder.addAction(retryAction.build())
    }
    // The same tag and id replace any earlier notification for this event.
    manager.notify("calladex-db", id, builder.build())
    }
  }

  /**
   * Returns null for other media types, foreign URLs, non-200 responses, oversized files or
   * undecodable data.
   */
  fun thumbnail(context: Context, session: JSONObject, preview: JSONObject): Bitmap? {
    val type = preview.optString("mediaType")
    if (type !in listOf("Image", "Video")) return null
    val api = URL(session.getString("base"))
    val image = URL(preview.optString("mediaUrl"))
    // The token is only sent to attachment paths on the session's own server.
    if (image.protocol != api.protocol ||
      image.host != api.host ||
      image.port != api.port ||
      !image.path.startsWith(api.path.trimEnd('/') + "/api/chat/attachments/")
    ) return null
    val connection = image.openConnection() as HttpURLConnection
    val temp = File.createTempFile("notification-", ".media", context.cacheDir)
    try {
      connection.connectTimeout = 5_000
      connection.readTimeout = 5_000
      connection.instanceFollowRedirects = false
      connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"))
      if (connection.responseCode != 200) return null
      // The limits are 8 MiB for video and 4 MiB for images. contentLengthLong is -1 when the size
      // is unknown, so the header check passes and the counting loop enforces the limit instead.
      val limit = if (type == "Video") 8_388_608 else 4_194_304
      if (connection.contentLengthLong > limit) return null
      var copied = 0
      connection.inputStream.use { response ->
        temp.outputStream().use { file ->
          val buffer = ByteArray(8_192)
          while (true) {
            val n = response.read(buffer)
            if (n < 0) break
            copied += n
            // Returning here closes both streams through use, and the outer finally still deletes
            // the temp file.
            if (copied > limit) return null
            file.write(buffer, 0, n)
          }
        }
      }
      return if (type == "Video") {
        val retriever = MediaMetadataRetriever()
        try {
          // Below API 27 no video frame is extracted, so videos yield null there.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.setDataSource(temp.absolutePath)
            // Takes the sync frame closest to the start, scaled to fit within 512 by 512.
            retriever.getScaledFrameAtTime(
              0,
              MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
              512,
              512
            )
          } else null
        } finally {
          retriever.release()
        }
      } else BitmapFactory.Options().run {
        // The bounds pass reads only the dimensions. Data that is not an image leaves them
        // non-positive, which returns null.
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(temp.absolutePath, this)
        if (outWidth <= 0 || outHeight <= 0) return null
        // Downsample by powers of two until the longer side fits in 512 px.
        var size = 1
        // With integer division, a 3000x2000 image tries 3000, 1500, 750 and then 375, so size
        // becomes 8.
        while (max(outWidth, outHeight) / size > 512) size *= 2
        BitmapFactory.decodeFile(
          temp.absolutePath,
          BitmapFactory.Options().apply { inSampleSize = size }
        )
      }
    } finally {
      connection.disconnect()
      temp.delete()
    }
  }
}
