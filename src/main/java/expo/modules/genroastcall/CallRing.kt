package expo.modules.genroastcall

import android.app.NotificationManager
import android.content.Context

/**
 * The ring of an incoming call is a notification of the app tagged with the call's id.
 */
object CallRing {

  /** The call was answered: cancel each of the app's notifications tagged with its id. */
  fun answered(ctx: Context, callId: String) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    for (n in nm.activeNotifications) {
      if (n.tag == callId) nm.cancel(n.tag, n.id)
    }
  }
}
