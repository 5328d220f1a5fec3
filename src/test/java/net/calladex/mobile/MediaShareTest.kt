/*
 * Tests the video editor and share modules through JsHost under Robolectric. The cover test
 * registers a frame for a source through the media retriever shadow. The share tests read the
 * activity the module started from the app's shadow. install registers an activity that accepts
 * ACTION_SEND for any type, so the package manager resolves share targets by package.
 */
package net.calladex.mobile

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class MediaShareTest : AppTest() {
  /**
   * Takes the next activity the app started, so each call sees one new share.
   */
  private fun started(): Intent = shadowOf(app).nextStartedActivity

  private fun install(packageName: String) {
    val activity = ComponentName(packageName, "$packageName.Share")
    shadowOf(app.packageManager).addActivityIfNotPresent(activity)
    // ACTION_SEND with the default category and any MIME type is what an implicit send needs in
    // order to resolve to this activity.
    shadowOf(app.packageManager).addIntentFilterForActivity(activity,
      IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
  }

  @Test fun exportRefusesABlankSource() {
    // A blank source rejects before any export starts.
    val promise = JsPromise().also { js.module<VideoEditorModule>().exportVideo(" ", JavaOnlyMap(), null, it) }
    assertEquals("VIDEO_SOURCE_REQUIRED", promise.code)
  }

  @Test fun cancelOrANewExportSettlesTheRunningOne() {
    val video = js.module<VideoEditorModule>()
    val first = JsPromise().also { video.exportVideo("file:///sdcard/clip.mp4", JavaOnlyMap(), null, it) }
    val second = JsPromise().also { video.exportVideo("file:///sdcard/clip.mp4", JavaOnlyMap(), null, it) }
    // The second export settles the first, and cancelExport settles the second; both end with
    // VIDEO_EXPORT_CANCELLED.
    video.cancelExport()
    // Runs the tasks posted to the main thread so the rejections reach the promises.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("VIDEO_EXPORT_CANCELLED", "VIDEO_EXPORT_CANCELLED"), listOf(first.code, second.code))
  }

  @Test fun coverIsAFrameInTheCacheAndNoFrameRejects() {
    val video = js.module<VideoEditorModule>()
    val source = Uri.parse("file:///sdcard/clip.mp4")
    // The frame sits at 1,500,000 microseconds; extractCover takes milliseconds, so 1_500.0 hits
    // it, while 0.0 finds no frame and rejects.
    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, source), 1_500_000,
      Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
    val cover = File(Uri.parse(JsPromise().also { video.extractCover(source.toString(), 1_500.0, it) }.value as String).path!!)
    // The cover is a non-empty JPEG directly in the cache folder.
    assertEquals(app.cacheDir, cover.parentFile)
    assertTrue(cover.name.endsWith(".jpg") && cover.length() > 0)
    assertEquals("VIDEO_COVER_FAILED", JsPromise().also { video.extractCover(source.toString(), 0.0, it) }.code)
  }

  @Test fun shareWithAppsOffersAChooserWithTheFilesGrant() {
    val share = js.module<WhatsAppShareModule>()
    val file = File(app.cacheDir, "dress.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    // A cache file is sent as a content URI of the app's file provider, and the sent intent
    // carries the read grant flag.
    assertEquals(true, JsPromise().also { share.shareWithApps("file://${file.path}", "Red dress", it) }.value)
    val chooser = started()
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("content://net.calladex.mobile.SharingFileProvider/cache/dress.jpg",
      sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // shareWithApps refuses text with no media.
    assertEquals("SHARE_MEDIA_REQUIRED", JsPromise().also { share.shareWithApps(null, "Text alone", it) }.code)
  }

  @Test fun aGrantTheSystemRefusesLeavesTheShareGoing() {
    install("com.whatsapp")
    // grantUriPermission always throws here, and the wrapper returns itself as the application
    // context, so the module gets the refusing context.
    val refusing = object : ContextWrapper(app) {
      override fun getApplicationContext() = this
      override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) = throw SecurityException(uri.toString())
    }
    val share = WhatsAppShareModule(BridgeReactContext(refusing))
    // The share still resolves true when granting to the installed package fails.
    assertEquals(true, JsPromise().also { share.shareWithApps("content://com.example.gallery/picked/7", null, it) }.value)
  }

  @Test fun whatsAppComesFirstThenBusinessThenAChooser() {
    val share = js.module<WhatsAppShareModule>()
    fun shareTo(phone: String?): Intent {
      assertEquals(true, JsPromise().also { share.shareToWhatsApp(null, "Red dress", phone, it) }.value)
      return started()
    }
    // With neither package installed, shareToWhatsApp falls back to a chooser.
    assertEquals(Intent.ACTION_CHOOSER, shareTo(null).action)
    install("com.whatsapp.w4b")
    // With only the w4b package installed, the share goes to it directly.
    assertEquals("com.whatsapp.w4b", shareTo(null).`package`)
    install("com.whatsapp")
    // With both installed, com.whatsapp wins. The spaces are dropped and the leading 0 becomes
    // 234, so 0803 123 4567 gives 2348031234567 before the suffix.
    val sent = shareTo("0803 123 4567")
    assertEquals("com.whatsapp", sent.`package`)
    assertEquals("2348031234567@s.whatsapp.net", sent.getStringExtra("jid"))
    assertEquals("Red dress", sent.getStringExtra(Intent.EXTRA_TEXT))
    // For a + number, the plus and the spaces go and the digits stay as they are.
    assertEquals("442079460000@s.whatsapp.net", shareTo("+44 20 7946 0000").getStringExtra("jid"))
  }
}
