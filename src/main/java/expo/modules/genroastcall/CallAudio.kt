package expo.modules.genroastcall

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager

/**
 * Audio mode and proximity handling for the call screen. A null context changes nothing.
 */
object CallAudio {
  private var callWindow = false
  private var proximityLock: PowerManager.WakeLock? = null

  /** While the call screen is active, audio is in communication mode. */
  fun setCallWindow(ctx: Context?, active: Boolean) {
    if (ctx == null) return
    callWindow = active
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.mode = if (active) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
    if (!active) releaseProximity()
  }

  /** Near the ear during a call, the screen goes dark; otherwise the lock is released. */
  fun setProximity(ctx: Context?, near: Boolean) {
    if (ctx == null) return
    if (!near || !callWindow) {
      releaseProximity()
      return
    }
    if (proximityLock?.isHeld == true) return
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "valrilix:proximity")
      .apply { acquire() }
  }

  private fun releaseProximity() {
    proximityLock?.let { if (it.isHeld) it.release() }
    proximityLock = null
  }
}
