// Stand-in for Expo's ReactActivityDelegateWrapper, which is outside this repository: a
// ReactActivityDelegate for the wrapped delegate's component, with no Expo lifecycle listeners.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Builds its own delegate from the wrapped one's component name, so the wrapped delegate's
 * overrides go unused; Expo's wrapper forwards calls to the wrapped delegate.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName)
