/*
 * Tests the rich notification path. A pushed event first shows a plain notification, and
 * Device.runWork runs the preview work that replaces it with sender, text, picture and Reply
 * action. With previews off, the generic title and line stay. The thumbnail test calls
 * ChatRichNotifications directly to check which media URLs it fetches and the size it refuses.
 */
package net.calladex.mobile

import android.app.Notification
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PreviewTest : AppTest() {
  /**
   * A 1024 by 768 PNG, far below the size the thumbnail test refuses.
   */
  private val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

  private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

  private fun Notification.actionTitles() = actions.orEmpty().map { it.title.toString() }

  @Test fun previewShowsTheSenderTextAndPicture() {
    configurePush()
    polling.configureDisplay(true, "b1", JsPromise())
    push(server.message("acct-1", "b1", "Bola", "Is the red dress in stock?", "Image", photo))
    // Runs the preview work that the push queued.
    Device.runWork(app)
    val notification = shown().single()
    assertEquals("Bola", notification.title())
    assertEquals("Is the red dress in stock?", notification.text())
    assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
    assertEquals(listOf("Reply"), notification.actionTitles())
  }

  @Test fun previewsOffKeepTheGenericLineAndNoReplyDropsTheAction() {
    configurePush()
    // configureDisplay is never called, so previews stay off; canReply false leaves no Reply
    // action.
    push(server.message("acct-1", "b1", "Bola", "Secret", canReply = false))
    Device.runWork(app)
    val notification = shown().single()
    assertEquals("CallaDex", notification.title())
    assertEquals("You have a new message.", notification.text())
    assertEquals(emptyList<String>(), notification.actionTitles())
  }

  @Test fun thumbnailFetchesOnlyOwnAttachmentsWithinTheLimit() {
    configurePush()
    val state = state()!!
    fun preview(event: JSONObject) = ChatRichNotifications.post(state, "/api/chat/settings/device/preview",
      ChatRichNotifications.request(state, event.getString("eventId")))
    val own = preview(server.message("acct-1", "b1", "Bola", "Photo", "Image", photo))
    assertNotNull(ChatRichNotifications.thumbnail(app, state, own))
    // The same media under another host name gets null from thumbnail.
    assertNull(ChatRichNotifications.thumbnail(app, state, JSONObject(own.toString())
      .put("mediaUrl", own.getString("mediaUrl").replace("127.0.0.1", "localhost"))))
    // 4,194,305 is 4 × 1024 × 1024 + 1, one byte past 4 MiB; thumbnail returns null for it.
    val large = preview(server.message("acct-1", "b1", "Bola", "Large", "Image", ByteArray(4_194_305)))
    assertNull(ChatRichNotifications.thumbnail(app, state, large))
  }
}
