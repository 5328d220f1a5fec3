// Stand-in for expo-share-intent's module, which is outside this repository: a share intent that
// reaches the running app is handed to the JS side at once, so it is held without the pending flag.
package expo.modules.shareintent

import android.content.Intent

object ExpoShareIntentModule {
  fun handleShareIntent(intent: Intent) {
    ExpoShareIntentSingleton.setIntent(intent)
    ExpoShareIntentSingleton.setPending(false)
  }
}
