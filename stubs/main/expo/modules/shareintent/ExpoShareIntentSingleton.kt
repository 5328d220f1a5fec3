// Stand-in for expo-share-intent's singleton, which is outside this repository: it holds the
// share intent that the app was started with until the JS side reads it.
package expo.modules.shareintent

import android.content.Intent

object ExpoShareIntentSingleton {
  @Volatile var sharedIntent: Intent? = null
    private set
  @Volatile var isPending = false
    private set

  fun setIntent(intent: Intent?) { sharedIntent = intent }

  fun setPending(pending: Boolean) { isPending = pending }
}
