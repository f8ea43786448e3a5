/*
 * Exposes a JavaScript-facing module that passes crash records, exit reasons, the current screen
 * name and device info to CrashStore through the application context. When no React context
 * exists, each query resolves to an empty list or map and each update does nothing.
 */
package expo.modules.genroastdiagnostics

import android.content.Context

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ValrilixDiagnosticsModule : Module() {
    private fun getContext(): Context? = appContext.reactContext?.applicationContext

    override fun definition() = ModuleDefinition {
        Name("ValrilixDiagnostics")

        OnCreate {
            getContext()?.let { CrashStore.install(it) }
        }

        AsyncFunction("takeCrashes") { ->
            getContext()?.let { CrashStore.takeCrashes(it) } ?: listOf<Map<String, Any?>>()
        }

        AsyncFunction("getExitReasons") { ->
            getContext()?.let { CrashStore.exitReasons(it) } ?: listOf<Map<String, Any?>>()
        }

        // JavaScript numbers arrive as Double, so toLong drops any fraction, turning 12.9 into 12.
        AsyncFunction("markExitReasonsSeen") { through: Double ->
            getContext()?.let { CrashStore.markExitsSeen(it, through.toLong()) }
        }

        // Names longer than 200 characters are cut to their first 200.
        AsyncFunction("setScreen") { name: String ->
            getContext()?.let { CrashStore.setScreen(it, name.take(200)) }
        }

        AsyncFunction("getDeviceInfo") { ->
            getContext()?.let { CrashStore.deviceInfo(it) } ?: emptyMap<String, Any?>()
        }
    }
}
