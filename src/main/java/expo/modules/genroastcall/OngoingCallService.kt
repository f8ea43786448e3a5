package expo.modules.genroastcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that shows the ongoing call as a notification, driven by the actions that
 * ValrilixCallModule sends (START, UPDATE, STOP).
 *
 * The notification's Mute/Unmute and Hang up buttons come back here and are passed to the
 * listener as "mute", "unmute" or "hangup". The service changes nothing by itself: JS answers
 * with update or stop.
 */
class OngoingCallService : Service() {

  companion object {
    private const val NOTIFICATION_ID = 42003
    private const val CHANNEL_ID = "valrilix_call"
    private const val ACTION_BUTTON = "valrilix.call.BUTTON"

    /** True from onCreate to onDestroy. */
    @Volatile var alive = false
      private set

    @Volatile private var listener: ((String) -> Unit)? = null

    fun setListener(l: ((String) -> Unit)?) {
      listener = l
    }
  }

  private var name = ""
  private var code = ""
  private var video = false
  private var muted = false

  override fun onCreate() {
    super.onCreate()
    alive = true
  }

  override fun onDestroy() {
    alive = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "valrilix.call.START" -> {
        name = intent.getStringExtra("name") ?: ""
        code = intent.getStringExtra("code") ?: ""
        video = intent.getBooleanExtra("video", false)
        muted = intent.getBooleanExtra("muted", false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW)
          )
        }
        show()
      }
      "valrilix.call.UPDATE" -> {
        muted = intent.getBooleanExtra("muted", muted)
        show()
      }
      "valrilix.call.STOP" -> {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
      }
      ACTION_BUTTON -> intent.getStringExtra("action")?.let { listener?.invoke(it) }
    }
    return START_NOT_STICKY
  }

  /**
   * Starting the foreground again with the same id replaces the notification. The type is used
   * from Q on; the module starts a call only with the microphone permission.
   */
  private fun show() {
    ServiceCompat.startForeground(
      this, NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    )
  }

  private fun buildNotification(): Notification {
    // A tap opens the app; an app with no launcher activity gets an empty intent.
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
    val open = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE)
    val text = (if (video) "Video call" else "Voice call") + (if (muted) " · Muted" else "")
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setContentTitle(name)
      .setContentText(text)
      .setSubText(code)
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSmallIcon(applicationInfo.icon)
      .addAction(0, if (muted) "Unmute" else "Mute", button(1, if (muted) "unmute" else "mute"))
      .addAction(0, "Hang up", button(2, "hangup"))
      .build()
  }

  /** Each button has its own request code, so its extra is not replaced by the other's. */
  private fun button(requestCode: Int, action: String): PendingIntent {
    val intent = Intent(this, OngoingCallService::class.java)
      .setAction(ACTION_BUTTON)
      .putExtra("action", action)
    return PendingIntent.getService(
      this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }
}
