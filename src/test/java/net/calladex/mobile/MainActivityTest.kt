/*
 * Checks that app start joins the React Native modules and that MainActivity passes share intents
 * and notification taps on. NoRuntimeDelegate replaces ReactActivityDelegate's onCreate and
 * onNewIntent under Robolectric, so the activity can be created without the React runtime. Share
 * intents are followed through ExpoShareIntentSingleton. Taps are followed through JsHost's resume
 * and new-intent calls into getInitialNotification.
 */
package net.calladex.mobile

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.shareintent.ExpoShareIntentSingleton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** React Native's runtime can't start here: its part of the activity's delegate does nothing. */
@Implements(ReactActivityDelegate::class)
class NoRuntimeDelegate {
  /**
   * An empty body lets MainActivity's own onCreate code run to its end.
   */
  @Implementation fun onCreate(savedInstanceState: Bundle?) = Unit
  /**
   * false reports the intent as not handled by the delegate.
   */
  @Implementation fun onNewIntent(intent: Intent?) = false
}

@Config(shadows = [NoRuntimeDelegate::class])
class MainActivityTest : AppTest() {
  @Test fun appStartJoinsTheModulesAndTheActivity() {
    // One module name each from the three packages MainApplication lists beyond the core package.
    assertEquals(setOf("ChatPolling", "CallaDexVideoEditor", "CallaDexWhatsAppShare"), js.modules.keys)
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
  }

  @Test fun shareIntentsReachTheShareModule() {
    val launch = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "red dress")
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
    // The launch intent is stored as the shared intent and marked pending.
    assertSame(launch, ExpoShareIntentSingleton.sharedIntent)
    assertTrue(ExpoShareIntentSingleton.isPending)
    val later = Intent(Intent.ACTION_SEND).setType("image/*")
    activity.onNewIntent(later)
    assertSame(later, ExpoShareIntentSingleton.sharedIntent)
    // The intent that arrives later replaces the stored one, and isPending is false for it.
    assertFalse(ExpoShareIntentSingleton.isPending)
  }

  @Test fun notificationTapsReachJs() {
    configurePush()
    val event = server.message("acct-1", "b1", "Bola", "Hello")
    push(event)
    // The intent a tap on the pushed notification would send.
    val tap = shadowOf(shown().single().contentIntent).savedIntent
    val activity = Robolectric.buildActivity(MainActivity::class.java, tap).get()
    js.onHostResume(activity)
    js.onNewIntent(activity, Intent(tap))
    val first = JsPromise().also { polling.getInitialNotification(it) }
    assertEquals(event.getString("eventId"), JSONObject(first.value as String).getString("eventId"))
    // The initial notification is handed out once; a second call resolves null.
    assertNull(JsPromise().also { polling.getInitialNotification(it) }.value)
    // The push raises a message event and the tap a notification event, in that order.
    assertEquals(listOf("CallaDexChatMessage", "CallaDexChatNotification"), js.events.map { it.first })
  }
}
