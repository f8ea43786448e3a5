// Stand-in for Expo's module runtime (expo-modules-core): the app context that the runtime hands
// each module. Events that a module sends go to [onEvent], the host's JavaScript side.
package expo.modules.kotlin

import android.content.Context

import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  private val onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  val permissions: Permissions? = reactContext?.let { Permissions(it) }

  fun sendEvent(name: String, body: Map<String, Any?>?) = onEvent(name, body)
}
