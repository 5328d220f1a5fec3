/*
 * Covers the polling path of the chat module. configure saves state and enqueues the unique
 * periodic check, and bad input is refused with error codes. Changes of account or scope decide
 * whether the state survives. The tests run the worker through Device.runCheck and watch
 * notifications, JS events and the WorkManager record of the check. presentEvents and recordEvents
 * take event lists from JS and share the seen list with the worker.
 */
package net.calladex.mobile

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.JavaOnlyArray
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatPollingTest : AppTest() {
  private fun configure(token: String = this.token, base: String = server.base, accountId: String = "acct-1",
                        channel: String = "calladex-chat", scope: String = "shop") =
    JsPromise().also { polling.configure(base, token, "dev-1", accountId, channel, scope, it) }

  /**
   * Reads every record under the unique name that the store cancels, so tests can see ENQUEUED or
   * CANCELLED.
   */
  private fun check() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calladex-chat-database-check").get()

  /**
   * presentEvents takes its events as one JSON array string.
   */
  private fun events(vararg events: JSONObject) = JsPromise().also { polling.presentEvents(JSONArray(events.toList()).toString(), it) }

  @Test fun configureSavesStateAndSchedulesTheCheck() {
    assertEquals(true, configure().value)
    assertEquals("acct-1", state()!!.getString("accountId"))
    assertEquals(WorkInfo.State.ENQUEUED, check().single().state)
  }

  @Test fun configureRefusesBadInput() {
    // A plain-http base on the loopback address, an empty token, an empty account and an
    // unexpected channel each reject with CHAT_POLL_CONFIG.
    for (promise in listOf(configure(base = "http://127.0.0.1"), configure(token = ""), configure(accountId = ""),
        configure(channel = "other"))) {
      assertEquals("CHAT_POLL_CONFIG", promise.code)
    }
    // configurePush has its own error code and refuses an empty binding.
    assertEquals("CHAT_PUSH_CONFIG", configurePush(binding = "").code)
    // None of the refused calls leaves state behind.
    assertNull(state())
  }

  @Test fun newAccountDropsAndSameScopeKeepsState() {
    configure()
    polling.configureDisplay(true, "b1", JsPromise())
    polling.recordEvents("acct-1", JavaOnlyArray.of("e1"), JsPromise())
    // Configuring again for the same account and scope keeps the binding and the seen ids.
    configure()
    assertEquals("b1", state()!!.getString("bindingId"))
    assertEquals("e1", state()!!.getJSONArray("seen").getString(0))
    // A different account starts over: the binding is cleared and seen is emptied.
    configure(accountId = "acct-2")
    assertEquals("", state()!!.optString("bindingId"))
    assertEquals(0, state()!!.getJSONArray("seen").length())
  }

  @Test fun checkShowsNewEventsOnceAndStopsOn401() {
    configure()
    polling.configureDisplay(false, "b1", JsPromise())
    server.message("acct-1", "b1", "Bola", "Hello")
    server.message("acct-1", "b1", "Ade", "Hi")
    server.message("acct-1", "b2", "Tayo", "Other binding")
    Device.runCheck(app)
    // The second run gets the same events but shows none again, because their ids are in seen.
    Device.runCheck(app)
    // Two, not three, because the b2 message is filtered out.
    assertEquals(2, shown().size)
    assertEquals(2, js.events.count { it.first == "CallaDexChatMessage" })
    // After sign-out the worker stops: state is cleared and the check is cancelled, which only its
    // SecurityException path does.
    server.signOut(token)
    Device.runCheck(app)
    assertNull(state())
    assertTrue(check().all { it.state == WorkInfo.State.CANCELLED })
  }

  @Test fun presentedEventsShowOnceAndRecordedOnesNever() {
    configurePush()
    val event = server.message("acct-1", "b1", "Bola", "Hello")
    // A copy with a new id and another account, which is not shown.
    val other = JSONObject(event.toString()).put("eventId", "evt-x").put("accountId", "acct-2")
    assertEquals(true, events(event, other).value)
    // Presenting the same event again shows nothing new.
    events(event)
    polling.recordEvents("acct-1", JavaOnlyArray.of("evt-r"), JsPromise())
    // evt-r was recorded first, so presenting it shows nothing, yet it still waits for a receipt,
    // as the next assertions show.
    events(JSONObject(event.toString()).put("eventId", "evt-r"))
    assertEquals(1, js.events.count { it.first == "CallaDexChatMessage" })
    assertEquals("[\"evt-1\",\"evt-r\"]", state()!!.getJSONArray("pendingReceipts").toString())
    // Thirty-one copies in one call reject with CHAT_NOTIFY.
    assertEquals("CHAT_NOTIFY", events(*Array(31) { event }).code)
  }

  @Test fun seenKeepsTheNewest200() {
    configurePush()
    val ids = JavaOnlyArray.from((1..30).map { "e$it" })
    // 190 old ids plus 30 new make 220, so the oldest 20 drop and old21 comes first.
    ChatPollingStore.save(app, state()!!.put("seen", JSONArray((1..190).map { "old$it" })))
    polling.recordEvents("acct-1", ids, JsPromise())
    val seen = state()!!.getJSONArray("seen")
    assertEquals(200, seen.length())
    assertEquals("old21", seen.getString(0))
  }

  @Test fun displaySettingsHidePreviewsOpenConversationsAndOtherScopes() {
    configurePush()
    polling.configureDisplay(true, "b1", JsPromise())
    val event = server.message("acct-1", "b1", "Bola", "Hello")
    push(event)
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // A notification under another tag, which must survive the display change.
    manager.notify("other", 1, NotificationCompat.Builder(app, "calladex-chat").setSmallIcon(android.R.drawable.stat_notify_chat).build())
    // Changing display for a binding other than the stored one resolves false.
    assertEquals(false, JsPromise().also { polling.configureDisplay(false, "b2", it) }.value)
    // Turning previews off for b1 removes this module's notifications but keeps the other tag.
    polling.configureDisplay(false, "b1", JsPromise())
    assertEquals(listOf("other"), manager.activeNotifications.map { it.tag })

    // The open conversation is a JSON array of account id and sender; a push from that sender in
    // that account adds no notification.
    polling.setOpenConversation(JSONArray().put("acct-1").put("Ade").toString(), JsPromise())
    push(server.message("acct-1", "b1", "Ade", "In the open chat"))
    assertEquals(1, manager.activeNotifications.size)

    // The same account and scope keep the state; another scope drops it.
    polling.selectAccountScope("acct-1", "shop", JsPromise())
    assertEquals("b1", state()!!.getString("bindingId"))
    polling.selectAccountScope("acct-1", "other-scope", JsPromise())
    assertNull(state())
    configurePush()
    // stop from JS also clears the state.
    polling.stop(JsPromise())
    assertNull(state())
  }
}
