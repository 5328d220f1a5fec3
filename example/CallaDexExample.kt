// The app's start on this machine: plays the JS host's part (React Native's runtime can't run
// here) against the chat server's stand-in. Run with: mvn -q test -Dtest=CallaDexExample
package net.calladex.mobile

import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android framework, so WorkManager, preferences and notification calls
 * run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class CallaDexExample {
  @Test
  fun main() {
    val app = Device.start()
    // use closes the server when the block ends, even if a step throws.
    ChatServer().use { server ->
      val js = JsHost(app)
      val polling = js.module<ChatPollingModule>()
      println("JS sees the modules: ${js.modules.keys}")
      val setup = JsPromise()
      // The arguments follow the module's order: server base, sign-in token, device id, account
      // id, channel, binding id, push token and scope, then the promise.
      polling.configurePush(server.base, server.signIn("acct-ada"), "pixel-8", "acct-ada", "calladex-chat",
        "binding-shop-1", "fcm-token-1", "shop", setup)
      // Turns previews on for the same binding; configureDisplay for a different binding resolves
      // false, as ChatPollingTest shows.
      polling.configureDisplay(true, "binding-shop-1", JsPromise())
      // Runs the queued work so the push token registration reaches the server before the device
      // record is printed.
      Device.runWork(app)
      println("configurePush resolved ${setup.value}; the server holds the device ${server.devices["pixel-8"]}")

      // A blank 640 by 480 PNG becomes the message's image attachment.
      val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", it) }
      val event = server.message("acct-ada", "binding-shop-1", "Bola", "Is the red dress still in stock?", "Image", photo.toByteArray())
      // The service reads the event JSON from the body key, just as the tests' push helper sends
      // it.
      Robolectric.setupService(CallaDexFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply { putString("body", event.toString()) }))
      // Only the plain notification exists at this point; the preview comes from the work run
      // next.
      print("Pushed", Device.notifications(app).last())
      // This run fetches the preview and uploads the receipt, so the second print shows sender,
      // text and picture and the server lists the receipt.
      Device.runWork(app)
      print("Previewed", Device.notifications(app).last())
      println("Receipts at the server: ${server.devices["pixel-8"]?.get("received")}")
      js.events.forEach { (name, data) -> println("Event to JS: $name $data") }
    }
  }

  /**
   * Reads the title, the text, whether a big picture is attached, and the action titles.
   */
  private fun print(stage: String, notification: android.app.Notification) {
    val extras = notification.extras
    println("$stage notification: ${extras.getCharSequence(NotificationCompat.EXTRA_TITLE)}: " +
      "${extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}; picture: ${extras.get(NotificationCompat.EXTRA_PICTURE) != null}; " +
      "actions: ${notification.actions?.map { it.title }}")
  }
}
