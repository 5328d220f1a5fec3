// Stand-in for the device's part of the app's start under Robolectric: a device sets the native
// library folder before MainApplication.onCreate sets up SoLoader; Robolectric leaves it null and
// starts this class in MainApplication's place.
package net.calladex.mobile

import java.io.File

class TestMainApplication : MainApplication() {
  override fun onCreate() {
    // This folder is empty, whereas on a device this folder holds the app's unpacked native
    // libraries.
    applicationInfo.nativeLibraryDir = File(cacheDir, "lib").apply { mkdirs() }.path
    super.onCreate()
  }
}
