package net.calladex.mobile

import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.shareintent.ExpoShareIntentModule
import expo.modules.shareintent.ExpoShareIntentSingleton

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so it applies when the window is created.
    setTheme(R.style.AppTheme)
    // Passing null means saved instance state is never restored, so the activity always starts
    // fresh.
    super.onCreate(null)
    // Hand a launch share intent to the share-intent module, flagged as pending.
    val launchIntent = getIntent()
    if (launchIntent?.type != null) {
      ExpoShareIntentSingleton.setIntent(launchIntent)
      ExpoShareIntentSingleton.setPending(true)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls return this newest intent, not the
    // launch one.
    setIntent(intent)
    if (intent.type != null) {
      // Unlike a launch intent, a share intent arriving while the activity is running is handed to
      // the module directly.
      ExpoShareIntentModule.handleShareIntent(intent)
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          false,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      // On R and below, moving the task to the back keeps a root activity alive instead of
      // finishing it.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because its behavior is consistent with Android's per the design guidelines.
      super.invokeDefaultOnBackPressed()
  }
}
