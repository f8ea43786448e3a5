package expo.modules.genroastcall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The app's push notification channels, and whether incoming calls may show full screen.
 */
object PushNotifier {

  /**
   * Incoming calls ring through "calls". Creating a channel again keeps the user's settings for
   * it, so this is safe to call on every start.
   */
  fun ensureChannels(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(
      NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH)
    )
    nm.createNotificationChannel(
      NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT)
    )
  }

  /** Below API 34 the full-screen intent permission is granted at install. */
  fun canUseFullScreenIntent(ctx: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ctx.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: false
    } else {
      true
    }
}
