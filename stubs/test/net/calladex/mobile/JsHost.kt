// Stand-in for React Native's runtime and the JS app, which can't run on these machines (their
// native libraries are built for Android only): the bridge's context with MainApplication's own
// packages' modules, recording the events they emit to JS, and a promise that records its result.
package net.calladex.mobile

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy

class JsHost(app: MainApplication) : BridgeReactContext(app) {
  /** Each event emitted to JS: its name and data. */
  val events = mutableListOf<Pair<String, Any?>>()

  /**
   * The modules that React Native makes from MainApplication's package list, by name; the core
   * package's own modules are made lazily by the runtime and left out.
   */
  @Suppress("UNCHECKED_CAST")
  val modules: Map<String, NativeModule> =
    (ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
      .invoke(app.reactNativeHost) as List<ReactPackage>)
      .filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(this) }.associateBy { it.name }

  inline fun <reified T : NativeModule> module(): T = modules.values.filterIsInstance<T>().single()

  /**
   * Every JS module is a proxy that records emit calls and returns null, whereas React Native's JS
   * modules pass their calls to the JS runtime.
   */
  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "emit") events += (args[0] as String) to args.getOrNull(1)
      null
    })

  /**
   * Always true here; React Native answers true only while a live instance exists.
   */
  override fun hasActiveReactInstance() = true
}

class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value }
  override fun reject(code: String, message: String?) { this.code = code }
  override fun reject(code: String, throwable: Throwable?) { this.code = code }
  override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code }
  /**
   * Rejects without a code record an empty code, whereas React Native's promise uses EUNSPECIFIED.
   */
  override fun reject(throwable: Throwable) { code = "" }
  override fun reject(throwable: Throwable, userInfo: WritableMap) { code = "" }
  override fun reject(code: String, userInfo: WritableMap) { this.code = code }
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) { this.code = code }
  override fun reject(code: String, message: String?, userInfo: WritableMap) { this.code = code }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { this.code = code }
  @Deprecated("React Native's own deprecation") override fun reject(message: String) { code = "" }
}
