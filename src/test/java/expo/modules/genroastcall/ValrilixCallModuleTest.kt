/*
 * Drives the ValrilixCall Expo module by function name, as JavaScript calls it, with an AppContext
 * whose event callback records each event into a list. host() runs OnCreate before each test and
 * unhost() runs OnDestroy and destroys any service, so OngoingCallService.alive, a companion
 * field, does not leak into the next test. deliverSentIntent() plays Android: it creates
 * OngoingCallService once and hands it each intent the module queued, so START, UPDATE, STOP and
 * button intents all reach the same instance and its saved name, code and mute state.
 */
package expo.modules.genroastcall

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/** ValrilixCall's functions, called by name as JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class ValrilixCallModuleTest {
  private lateinit var app: Application
  private lateinit var call: ModuleDefinitionData
  /**
   * Event name paired with its body, in the order the module sent them.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * Null until the first delivery; reused so later intents reach the service that holds the call's
   * state.
   */
  private var service: ServiceController<OngoingCallService>? = null

  /**
   * A fresh lookup on each access; the !! fails only if no NotificationManager exists.
   */
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!

  @Before
  fun host() {
    app = RuntimeEnvironment.getApplication()
    // Events the module sends through this AppContext land in events.
    val module = ValrilixCallModule().apply { appContext = AppContext(app) { n, b -> events += n to b } }
    call = module.definition()
    // OnCreate must run before functions are called, as the host would do.
    call.onCreate!!()
  }

  @After
  fun unhost() {
    call.onDestroy!!()
    // Destroying ends the service, so alive reads false in the next test.
    service?.destroy()
  }

  /** Plays Android's part: the intent that the module sent reaches the service. */
  private fun deliverSentIntent(): OngoingCallService {
    // Builds and creates the service only on first use.
    val controller = service ?: Robolectric.buildService(OngoingCallService::class.java).create()
    service = controller
    // Takes the oldest queued startService intent; with startId fixed at 1 each delivery looks the
    // same to the service.
    controller.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    return controller.get()
  }

  private fun startCall(): Notification {
    // start returns false and queues nothing without the microphone permission, so it is granted
    // first.
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    // The two false flags give an unmuted voice call.
    assertEquals(true, call.call("start", "Ana", "ROOM-7", false, false))
    return shadowOf(deliverSentIntent()).lastForegroundNotification
  }

  @Test
  fun startPutsTheCallInTheForeground() {
    val n = startCall()
    assertTrue(OngoingCallService.alive)
    // Name becomes the title, code the subtext, and "Voice call" the text because video is false.
    assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Voice call", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("ROOM-7", n.extras.getString(Notification.EXTRA_SUB_TEXT))
    assertEquals(Notification.CATEGORY_CALL, n.category)
    // setOngoing shows up as FLAG_ONGOING_EVENT.
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(listOf("Mute", "Hang up"), n.actions.map { it.title.toString() })
  }

  @Test
  fun startWithoutMicrophoneStartsNothing() {
    assertEquals(false, call.call("start", "Ana", "ROOM-7", true, false))
    // Nothing was queued, so no service would start.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun updateShowsTheCallMuted() {
    startCall()
    // Only the mute state changes; the service keeps the name and code from START, so the text
    // gains " · Muted" and the first button flips to Unmute.
    assertEquals(true, call.call("update", true))
    val n = shadowOf(deliverSentIntent()).lastForegroundNotification
    assertEquals("Voice call · Muted", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Unmute", n.actions[0].title.toString())
  }

  @Test
  fun stopEndsTheCallAndLaterCallsFail() {
    startCall()
    assertEquals(true, call.call("stop"))
    val stopped = shadowOf(deliverSentIntent())
    // STOP removes the notification and calls stopSelf, but Robolectric does not destroy the
    // service, so the test does.
    assertTrue(stopped.isStoppedBySelf && stopped.isForegroundStopped)
    service!!.destroy()
    service = null
    assertFalse(OngoingCallService.alive)
    // Once the service is gone, update and stop both return false.
    assertEquals(false, call.call("update", false))
    assertEquals(false, call.call("stop"))
  }

  @Test
  fun hangUpButtonReachesJavaScript() {
    // actions[1] is Hang up; its saved intent carries the button action with the "hangup" extra.
    val hangUp = startCall().actions[1].actionIntent
    app.startService(shadowOf(hangUp).savedIntent)
    deliverSentIntent()
    // The service passes "hangup" to its listener, which reaches JavaScript as one onAction event.
    assertEquals(listOf("onAction" to mapOf("action" to "hangup")), events)
    // The tap changes nothing by itself: the call stays up until JavaScript answers.
    assertTrue(OngoingCallService.alive)
  }

  @Test
  fun ensurePushChannelsCreatesBothChannels() {
    assertEquals(true, call.call("ensurePushChannels"))
    // "calls" rings at high importance, "messages" at default.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("calls").importance)
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("messages").importance)
  }

  /** The system's answer on full-screen intents, which Robolectric does not let a test set. */
  @Implements(NotificationManager::class)
  class FullScreenIntentAnswer : ShadowNotificationManager() {
    @Implementation
    protected fun canUseFullScreenIntent() = allowed

    companion object {
      /**
       * Shared across tests, so each test that relies on it sets it first.
       */
      var allowed = false
    }
  }

  @Test
  @Config(shadows = [FullScreenIntentAnswer::class])
  fun canUseFullScreenIntentFollowsTheSystem() {
    // false and then true show the result follows the system's answer, not a fixed value.
    FullScreenIntentAnswer.allowed = false
    assertEquals(false, call.call("canUseFullScreenIntent"))
    FullScreenIntentAnswer.allowed = true
    assertEquals(true, call.call("canUseFullScreenIntent"))
  }

  @Test
  fun openFullScreenIntentSettingsOpensThisPackagesPage() {
    assertEquals(true, call.call("openFullScreenIntentSettings"))
    val opened = shadowOf(app).nextStartedActivity
    // The settings page is opened for this package only, through a package: URI.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.action)
    assertEquals("package:${app.packageName}", opened.dataString)
  }

  @Test
  fun requestNotificationPermissionResolvesTheGrant() {
    val results = mutableListOf<Any?>()
    // Each Promise appends what it receives, so results keep call order: false before the grant,
    // true after.
    call.callAsync("requestNotificationPermission", Promise { results += it })
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    call.callAsync("requestNotificationPermission", Promise { results += it })
    assertEquals(listOf(false, true), results)
  }

  @Test
  fun cancelCallRingRemovesOnlyThatCallsRing() {
    val ring = Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_incoming).build()
    // The same id with different tags gives two separate notifications.
    nm.notify("call-1", 1, ring)
    nm.notify("call-2", 1, ring)
    assertEquals(true, call.call("cancelCallRing", "call-1"))
    // Cancelling by tag leaves the other call's ring.
    assertEquals(listOf("call-2"), nm.activeNotifications.map { it.tag })
  }

  @Test
  fun callWindowSwitchesAudioModeAndProximityLock() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Without an active call window, proximity acquires no lock.
    call.call("setProximity", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())
    call.call("setCallWindow", true)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    call.call("setProximity", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    // The lock's flags are read by reflection, since the wake lock exposes no getter for them.
    assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
    call.call("setCallWindow", false)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    // Leaving the call window restores normal audio mode and releases the proximity lock in one
    // step.
    assertFalse(lock.isHeld)
  }

  @Test
  fun hapticsVibrateTheirOwnPatterns() {
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    call.call("haptic", "answer")
    // answer plays a waveform of 0, 30, 60 and 30 ms: no delay, a pulse, a gap and a second pulse.
    assertEquals(listOf(0L, 30L, 60L, 30L), vibrator.pattern.toList())
    call.call("haptic", "thud")
    // thud is a single 40 ms pulse.
    assertEquals(40L, vibrator.milliseconds)
  }
}
