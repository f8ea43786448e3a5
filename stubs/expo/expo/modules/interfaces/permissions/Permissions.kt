// Stand-in for Expo's permissions module (expo-modules-core): each asked permission is answered
// from the app's real grant state, granted or denied, with no dialog.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

class Permissions(private val context: Context) {
  fun askForPermissions(listener: PermissionsResponseListener, vararg permissions: String) =
    listener.onResult(permissions.associateWith {
      val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
      PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
    })
}

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

class PermissionsResponse(val status: PermissionsStatus)

enum class PermissionsStatus { GRANTED, DENIED }
