/*
 * Tests the push path. configurePush stores the binding, cancels the polling check and queues
 * token registration. The messaging service shows each event once and queues its receipt, and
 * FirebaseReceiptWorker uploads receipts in batches. upload runs that worker directly and returns
 * its result, while Device.runWork runs whatever is queued. The caps on seen ids and pending
 * receipts, and the stop-or-retry rules for upload errors, are checked against the server's device
 * record.
 */
package net.calladex.mobile

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : AppTest() {
  private fun receipts() = state()!!.getJSONArray("pendingReceipts")

  /**
   * Builds and runs the worker directly instead of through the queue, so its Result can be
   * compared.
   */
  private fun upload() = TestListenableWorkerBuilder<FirebaseReceiptWorker>(app).build().startWork().get()

  @Test fun configurePushRegistersTheTokenAndCancelsTheCheck() {
    // Polling is set up first, so the switch to push has a check to cancel.
    polling.configure(server.base, token, "dev-1", "acct-1", "calladex-chat", "shop", JsPromise())
    assertEquals(true, configurePush().value)
    assertEquals("b1", state()!!.getString("bindingId"))
    val check = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calladex-chat-database-check").get()
    assertTrue(check.all { it.state == WorkInfo.State.CANCELLED })
    Device.runWork(app)
    assertEquals("fcm-1", server.devices["dev-1"]!!.getString("pushToken"))
    assertEquals("b1", server.devices["dev-1"]!!.getString("bindingId"))
    // pendingToken is cleared once the server has the token.
    assertEquals("", state()!!.optString("pendingToken"))
  }

  @Test fun pushShowsEachEventOnceAndSendsItsReceipt() {
    configurePush()
    val event = server.message("acct-1", "b1", "Bola", "Hello")
    push(event)
    // A second delivery of the same event is ignored: one JS event, one receipt.
    push(event)
    assertEquals(1, js.events.count { it.first == "CallaDexChatMessage" })
    assertEquals("[\"evt-1\"]", receipts().toString())
    Device.runWork(app)
    assertEquals("[\"evt-1\"]", server.devices["dev-1"]!!.getJSONArray("received").toString())
    assertEquals(0, receipts().length())

    // A new token queues another registration, which runWork sends.
    Robolectric.setupService(CallaDexFirebaseMessagingService::class.java).onNewToken("fcm-2")
    Device.runWork(app)
    assertEquals("fcm-2", server.devices["dev-1"]!!.getString("pushToken"))
  }

  @Test fun pushIgnoresOtherAccountsBindingsAndBadBodies() {
    configurePush()
    push(server.message("acct-2", "b1", "Bola", "Other account"))
    push(server.message("acct-1", "b2", "Bola", "Other binding"))
    // An event with no eventId is dropped, and so is the unparsable body below.
    push(JSONObject().put("type", "chat").put("accountId", "acct-1").put("bindingId", "b1"))
    Robolectric.setupService(CallaDexFirebaseMessagingService::class.java)
      .onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply { putString("body", "{") }))
    assertEquals(0, shown().size)
    assertEquals(0, receipts().length())
  }

  @Test fun pushKeepsTheNewest200SeenAnd500Receipts() {
    configurePush()
    // seen is full at 200 and receipts at 500, so one more event drops the oldest of each.
    ChatPollingStore.save(app, state()!!.put("seen", JSONArray((1..200).map { "s$it" }))
      .put("pendingReceipts", JSONArray((1..500).map { "r$it" })))
    push(server.message("acct-1", "b1", "Bola", "Hello"))
    assertEquals("s2", state()!!.getJSONArray("seen").getString(0))
    assertEquals(500, receipts().length())
    assertEquals("r2", receipts().getString(0))
  }

  @Test fun receiptUploadSends30PerRunAndQueuesTheRest() {
    configurePush()
    // 35 receipts: one run sends 30 and keeps r31 to r35, and the next run sends the rest.
    ChatPollingStore.save(app, state()!!.put("pendingReceipts", JSONArray((1..35).map { "r$it" })))
    assertEquals(ListenableWorker.Result.success(), upload())
    assertEquals(30, server.devices["dev-1"]!!.getJSONArray("received").length())
    assertEquals("[\"r31\",\"r32\",\"r33\",\"r34\",\"r35\"]", receipts().toString())
    Device.runWork(app)
    assertEquals(0, receipts().length())
  }

  @Test fun receiptUploadStopsWhenSignedOutAndRetriesOtherErrors() {
    configurePush()
    // A deactivated account and a signed-out token both make the upload succeed and clear the
    // state; a closed server makes it retry and keep the state.
    server.deactivate("acct-1")
    assertEquals(ListenableWorker.Result.success(), upload())
    assertNull(state())
    configurePush()
    server.signOut(token)
    assertEquals(ListenableWorker.Result.success(), upload())
    assertNull(state())
    configurePush()
    server.close()
    assertEquals(ListenableWorker.Result.retry(), upload())
    // The token registration stays queued after the retry.
    assertEquals("fcm-1", state()!!.getString("pendingToken"))
  }
}
