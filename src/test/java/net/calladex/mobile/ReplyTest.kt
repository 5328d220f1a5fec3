/*
 * Drives the chat-reply path under Robolectric: a pushed notification's Reply intent, refilled
 * with RemoteInput text, goes straight to ChatReplyReceiver, which queues the reply in the stored
 * state's pendingReplies until Device.runWork sends it to ChatServer. The tests check the
 * notification text at each stage, the Retry path after a 401, and which replies are refused.
 */
package net.calladex.mobile

import android.app.KeyguardManager
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReplyTest : AppTest() {
  /**
   * Throws unless exactly one notification is shown and it has exactly one action with this title.
   */
  private fun action(title: String) = shown().single().actions.single { it.title == title }

  private fun send(action: Notification.Action, text: String? = null, change: (Intent) -> Unit = {}) {
    // Copies the saved intent so change can alter extras without touching the notification's own
    // intent.
    val intent = Intent(shadowOf(action.actionIntent).savedIntent).also(change)
    // Null text leaves the intent with no RemoteInput results, which is how a Retry tap is sent.
    if (text != null) RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("chat_reply_text", text) })
    ChatReplyReceiver().onReceive(app, intent)
  }

  private fun pending() = state()!!.optJSONObject("pendingReplies") ?: JSONObject()

  @Test fun replyIsSentWithItsClientMessageId() {
    configurePush()
    push(server.message("acct-1", "b1", "Bola", "Still available?"))
    send(action("Reply"), "  Yes, it is  ")
    // The only pending key is the client message id that the server later stores the reply under.
    val id = pending().keys().next()
    assertEquals("Reply queued · waiting for connection", shown().single().text())
    Device.runWork(app)
    assertEquals("Yes, it is", server.replies[id]!!.getString("text"))
    assertEquals("evt-1", server.replies[id]!!.getString("eventId"))
    assertEquals("Reply sent", shown().single().text())
    assertEquals(0, pending().length())
  }

  @Test fun failedReplyOffersRetryWhichResendsIt() {
    configurePush()
    push(server.message("acct-1", "b1", "Bola", "Still available?"))
    // Work queued by the push runs while the token is still valid, so only the reply meets the
    // 401.
    Device.runWork(app)
    server.signOut(token)
    send(action("Reply"), "Yes")
    Device.runWork(app)
    assertEquals("Reply not sent · tap Retry or open CallaDex", shown().single().text())
    configurePush(token = server.signIn("acct-1"))
    val retry = action("Retry")
    send(retry)
    Device.runWork(app)
    assertEquals(listOf("Yes"), server.replies.values.map { it.getString("text") })
    assertEquals("Reply sent", shown().single().text())
    send(retry)
    assertEquals("Reply sent", shown().single().text())
  }

  @Test fun receiverRefusesLockedBlankLongFollowUpOtherBindingAndTooManyReplies() {
    configurePush()
    push(server.message("acct-1", "b1", "Bola", "Still available?"))
    val reply = action("Reply")
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    keyguard.setIsDeviceLocked(true)
    send(reply, "Locked")
    keyguard.setIsDeviceLocked(false)
    send(reply, "   ")
    send(reply, "x".repeat(4_001))
    send(reply, "Other binding") { it.putExtra("bindingId", "b2") }
    assertEquals(0, pending().length())
    val state = state()!!
    state.getJSONObject("notificationEvents").getJSONObject("evt-1").put("kind", "followup")
    ChatPollingStore.save(app, state)
    send(reply, "Follow-up")
    assertEquals(0, pending().length())
    val full = JSONObject()
    // Twenty pending replies for evt-1 fill the queue, so the next reply is refused and the count
    // stays at 20.
    repeat(20) { full.put("r$it", JSONObject().put("text", "t").put("event", JSONObject().put("eventId", "evt-1"))) }
    ChatPollingStore.save(app, state.put("pendingReplies", full))
    state.getJSONObject("notificationEvents").getJSONObject("evt-1").put("kind", "message")
    ChatPollingStore.save(app, state)
    send(reply, "One too many")
    assertEquals(20, pending().length())
    assertTrue(server.replies.isEmpty())
  }
}
