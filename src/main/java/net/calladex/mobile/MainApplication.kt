/*
 * Registers the app's native modules with React Native and loads its native libraries at start.
 * The host lists the core package plus the chat polling, video editor and share packages, and JS
 * reaches their modules by name. It runs the bundle's index entry without developer support.
 * onCreate initialises SoLoader with the merged library mapping after the base Application setup.
 */
package net.calladex.mobile

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

open class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // A package listed here makes its modules visible to JS; MainActivityTest checks the
        // resulting module names.
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), ChatPollingPackage(), VideoEditorPackage(), WhatsAppSharePackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        // The old architecture, as MainActivity's delegate wrapper says.
        override val isNewArchEnabled: Boolean = false
      }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
