/*
 * Base class for the app's Robolectric tests. Before every test it starts a fresh app, a JsHost
 * bound to it, and that host's ChatPollingModule. JUnit makes a new instance for each test method,
 * so server and token are also new each time. close shuts the server and the WorkManager test
 * database after every test. The helpers wrap configurePush, push delivery and notification reads
 * so subclasses stay short.
 */
package net.calladex.mobile

import android.app.Notification
import android.os.Bundle
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app as MainApplication joins it, its JS side played by JsHost, against the chat server's stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val server = ChatServer()
  val token = server.signIn("acct-1")
  lateinit var app: MainApplication
  lateinit var js: JsHost
  lateinit var polling: ChatPollingModule

  @Before fun start() {
    app = Device.start()
    js = JsHost(app)
    polling = js.module()
  }

  @After fun close() {
    server.close()
    WorkManagerTestInitHelper.closeWorkDatabase()
  }

  fun state() = ChatPollingStore.read(app)

  fun configurePush(binding: String = "b1", token: String = this.token) = JsPromise().also {
    // Defaults are binding b1, device dev-1 and push token fcm-1; the base is passed with a
    // trailing slash, which later server calls in PushTest show is accepted.
    polling.configurePush("${server.base}/", token, "dev-1", "acct-1", "calladex-chat", binding, "fcm-1", "shop", it)
  }

  /**
   * Sends the event JSON under the body key, where the messaging service reads it.
   */
  fun push(event: JSONObject) = Robolectric.setupService(CallaDexFirebaseMessagingService::class.java)
    .onMessageReceived(RemoteMessage(Bundle().apply { putString("body", event.toString()) }))

  fun shown(): List<Notification> = Device.notifications(app)

  fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
}
