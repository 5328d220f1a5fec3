// Stand-in for expo-notifications' FirebaseMessagingService, which is outside this repository:
// the app's push service extends it and handles messages and tokens itself.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Empty body, whereas expo-notifications' service overrides the message and token callbacks
 * itself.
 */
open class ExpoFirebaseMessagingService : FirebaseMessagingService()
