// Stand-in for Expo's module runtime (expo-modules-core): the base class of a native module.
// The host sets appContext before it reads the definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(name, body)
}
