package expo.modules.genroastcall

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Short haptic feedback for call actions.
 */
object Haptics {

  /** A short double pulse. */
  fun answer(ctx: Context) =
    vibrate(ctx) { VibrationEffect.createWaveform(longArrayOf(0, 30, 60, 30), -1) }

  /** One short pulse. */
  fun thud(ctx: Context) =
    vibrate(ctx) { VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE) }

  /** VibrationEffect exists from O on; from S on the vibrator comes from VibratorManager. */
  private fun vibrate(ctx: Context, effect: () -> VibrationEffect) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
      ctx.getSystemService(Vibrator::class.java)
    }
    vibrator?.vibrate(effect())
  }
}
