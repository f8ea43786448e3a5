// Stand-in for Expo's module runtime (expo-modules-core): a package whose application lifecycle
// listeners the host runs at Application creation.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener>
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application)
}
