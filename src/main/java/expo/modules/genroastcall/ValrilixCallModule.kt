package expo.modules.genroastcall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ValrilixCallModule : Module() {

  /**
   * Null until the React context exists. Callers treat null as a failure or a no-op.
   */
  private fun getContext(): Context? = appContext.reactContext?.applicationContext

  /**
   * Deliver an action to the OngoingCallService.
   *
   * - START  → started as a foreground service on Android ≥ 8, and only
   *            when the microphone permission is granted.
   * - UPDATE / STOP → only sent to a service that's already alive;
   *            otherwise skipped.
   * Any exception while starting the service makes this return false.
   */
  private fun send(action: String, fill: (Intent.() -> Unit)? = null): Boolean {
    val ctx = getContext() ?: return false
    return try {
      // Don't start the foreground service without mic permission.
      if (action == "valrilix.call.START" && !micGranted(ctx)) return false
      // Calling startService here would create the service if it were not running, so UPDATE and
      // STOP are dropped instead.
      if (action != "valrilix.call.START" && !OngoingCallService.alive) return false
      val intent = Intent(ctx, OngoingCallService::class.java).setAction(action).apply {
        fill?.invoke(this)
      }
      // On API 26+ a service launched with startForegroundService must call startForeground soon,
      // or the system stops the app.
      when (action) {
        "valrilix.call.START" ->
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
          else ctx.startService(intent)
        else -> ctx.startService(intent)
      }
      true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * A failing permission check counts as not granted.
   */
  private fun micGranted(ctx: Context): Boolean = try {
    ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  } catch (_: Throwable) {
    false
  }

  override fun definition() = ModuleDefinition {
    Name("ValrilixCall")

    Events("onAction")

    OnCreate {
      // Forwards service actions to JS. OnDestroy clears the listener so the service keeps no
      // reference to this module.
      OngoingCallService.setListener { action ->
        sendEvent("onAction", mapOf("action" to action))
      }
    }

    OnDestroy {
      OngoingCallService.setListener(null)
    }

    Function("start") { name: String, code: String, video: Boolean, muted: Boolean ->
      send("valrilix.call.START") {
        putExtra("name", name)
        putExtra("code", code)
        putExtra("video", video)
        putExtra("muted", muted)
      }
    }

    Function("update") { muted: Boolean ->
      send("valrilix.call.UPDATE") {
        putExtra("muted", muted)
      }
    }

    Function("stop") { send("valrilix.call.STOP") }

    /** Create the notification channels. */
    Function("ensurePushChannels") {
      getContext()?.let { PushNotifier.ensureChannels(it) }
      true
    }

    /** Whether we're allowed the full-screen intent. */
    Function("canUseFullScreenIntent") {
      val ctx = getContext() ?: return@Function false
      PushNotifier.canUseFullScreenIntent(ctx)
    }

    /** Open the system page that grants full-screen intents. */
    Function("openFullScreenIntentSettings") {
      val ctx = getContext() ?: return@Function false
      try {
        // API 34+ has a dedicated page for full-screen intents. Older versions fall back to the
        // app's notification settings.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:${ctx.packageName}")
          }
        } else {
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
          }
        }
        // The context is the application context rather than an Activity, so starting an activity
        // needs NEW_TASK.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
      } catch (_: Throwable) {
        false
      }
    }

    /** Ask for POST_NOTIFICATIONS on Android 13+; resolves whether it is granted. */
    AsyncFunction("requestNotificationPermission") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to ask
        // for.
        promise.resolve(true)
      } else {
        val permissions = appContext.permissions
        if (permissions == null) {
          // Resolves rather than leaving the promise pending when no permissions module is
          // available.
          promise.resolve(false)
        } else {
          permissions.askForPermissions(
            PermissionsResponseListener { results ->
              val r = results[Manifest.permission.POST_NOTIFICATIONS]
              // A missing result for the permission counts as not granted.
              promise.resolve(r?.status == PermissionsStatus.GRANTED)
            },
            Manifest.permission.POST_NOTIFICATIONS
          )
        }
      }
    }

    /** Mark the ringing call with this id as answered. */
    Function("cancelCallRing") { callId: String ->
      getContext()?.let { CallRing.answered(it, callId) }
      true
    }

    /** Tell CallAudio whether the call screen is active. */
    Function("setCallWindow") { active: Boolean ->
      CallAudio.setCallWindow(getContext(), active)
      true
    }

    /** Toggle proximity handling in CallAudio. */
    Function("setProximity") { near: Boolean ->
      CallAudio.setProximity(getContext(), near)
      true
    }

    /** Haptic feedback: "answer" or otherwise a thud. */
    Function("haptic") { kind: String ->
      getContext()?.let {
        if (kind == "answer") Haptics.answer(it) else Haptics.thud(it)
      }
      true
    }
  }
}
