package expo.modules.genroastdiagnostics

import android.app.Application
import android.content.Context

import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * Installs the crash store at Application creation, before the module itself
 * is created.
 */
class ValrilixDiagnosticsPackage : Package {
    override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
        listOf(
            object : ApplicationLifecycleListener {
                // Runs at Application creation, ahead of the module's OnCreate, which installs the
                // store again.
                override fun onCreate(application: Application) {
                    CrashStore.install(application)
                }
            },
        )
}
