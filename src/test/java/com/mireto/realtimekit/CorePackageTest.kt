/*
 * Checks each React Native module exactly as CorePackage hands it over, inside a JsReactContext
 * resumed on a HostActivity. host() builds a fresh context, module set and activity before every
 * test, so no state carries between tests through them. settle() passes a JsPromise to a call and
 * returns it, so a test reads whether and how the call settled after it returns. Permission tests
 * play the activity's answer themselves, and meeting service tests play Android by building
 * KeepAliveService with the intent the module queued.
 */
package com.mireto.realtimekit

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.util.Base64
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap

import java.time.Duration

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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

import rnstub.HostActivity
import rnstub.JsPromise
import rnstub.JsReactContext

/** The React Native modules, as CorePackage hands them to React Native. */
@RunWith(RobolectricTestRunner::class)
class CorePackageTest {
  /**
   * All four are assigned in host() before each test.
   */
  private lateinit var app: Application
  private lateinit var js: JsReactContext
  private lateinit var modules: Map<String, NativeModule>
  private lateinit var activity: HostActivity

  /**
   * Looked up and cast on every access; getValue throws if the name is missing and the cast fails
   * if the module has a different class.
   */
  private val core get() = modules.getValue("Core") as CoreModule
  private val permissions get() = modules.getValue("RTKRNPermissions") as RNPermissionsModule
  private val helper get() = modules.getValue("RTKHelper") as RTKHelperModule

  /**
   * Runs before every test, so each test starts with new modules and a resumed activity.
   */
  @Before
  fun host() {
    app = RuntimeEnvironment.getApplication()
    js = JsReactContext(app)
    modules = CorePackage().createNativeModules(js).associateBy { it.name }
    activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    // Without this the modules have no current activity, as the test using a never-resumed context
    // shows.
    js.onHostResume(activity)
  }

  /**
   * The call runs synchronously, so settled is already set if the module settled at once and still
   * null if it waits.
   */
  private fun settle(call: (JsPromise) -> Unit) = JsPromise().also(call)

  /**
   * The assertion comes first, so a rejection fails here with a clear message instead of a cast
   * error.
   */
  private fun resolvedMap(p: JsPromise): Map<String, Any?> {
    assertEquals("resolve", p.settled)
    return (p.args[0] as ReadableMap).toHashMap()
  }

  @Test
  fun registersEachModuleUnderItsName() {
    // InCallManager is registered although it exposes no methods.
    assertEquals(setOf("Core", "RTKRNPermissions", "InCallManager", "RTKHelper"), modules.keys)
  }

  @Test
  fun multiplyResolvesTheProduct() {
    // The product comes back as the promise's first argument, not as a return value.
    assertEquals(42, settle { core.multiply(6, 7, it.promise) }.args[0])
  }

  @Test
  fun randomBase64HasFourCharactersForEachThreeBytes() {
    // 16 bytes are six groups of three, the last one partial, and each group becomes four
    // characters, so 24 with padding.
    val s = core.getRandomBase64(16)
    assertEquals(24, s.length)
    // The string is expected on one line, with no line break inserted.
    assertFalse(s.contains('\n'))
    // Decoding returns the same 16 bytes, so padding is part of the output.
    assertEquals(16, Base64.decode(s, Base64.DEFAULT).size)
  }

  @Test
  fun loggingSwitchGatesDebugOutput() {
    // The switch is global: debug lines under the tag "RealtimeKit" appear only while logging is
    // enabled.
    core.enableLogging()
    RTKLogger.d("shown")
    core.disableLogging()
    RTKLogger.d("hidden")
    val messages = ShadowLog.getLogsForTag("RealtimeKit").map { it.msg }
    assertTrue("shown" in messages)
    assertFalse("hidden" in messages)
  }

  @Test
  fun checkReportsGrantedPromptedAndUnavailable() {
    // Granted stays granted, a known but ungranted permission is "prompted", and an unknown name
    // is "unavailable"; checking never opens a request.
    shadowOf(app).grantPermissions(CAMERA)
    val p = settle {
      permissions.checkMultiplePermissions(JavaOnlyArray.of(CAMERA, RECORD_AUDIO, "x.NONE"), it.promise)
    }
    assertEquals(
      mapOf(CAMERA to "granted", RECORD_AUDIO to "prompted", "x.NONE" to "unavailable"),
      resolvedMap(p),
    )
    assertNull(shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun requestResolvesAtOnceWhenNothingIsLeftToAsk() {
    // With CAMERA granted and "x.NONE" unavailable nothing remains to ask, so the promise resolves
    // at once and no request reaches the activity.
    shadowOf(app).grantPermissions(CAMERA)
    val p = settle {
      permissions.requestMultiplePermissions(JavaOnlyArray.of(CAMERA, "x.NONE"), false, it.promise)
    }
    assertEquals(mapOf(CAMERA to "granted", "x.NONE" to "unavailable"), resolvedMap(p))
    assertNull(shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun requestAsksTheActivityAndResolvesFromItsAnswer() {
    val p = settle {
      permissions.requestMultiplePermissions(JavaOnlyArray.of(CAMERA, RECORD_AUDIO), true, it.promise)
    }
    // The promise waits for the activity's answer before it settles.
    assertNull(p.settled)
    val asked = shadowOf(activity).lastRequestedPermission
    // The same permissions are requested in the same order.
    assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
    // The result code maps back per position: GRANTED for CAMERA, DENIED for RECORD_AUDIO.
    activity.onRequestPermissionsResult(
      asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)
    )
    assertEquals(mapOf(CAMERA to "granted", RECORD_AUDIO to "denied"), resolvedMap(p))
  }

  @Test
  fun requestWithoutActivityRejectsAndUnknownCodesAreIgnored() {
    // This context is never resumed, so the module has no activity to ask.
    val noActivity = CorePackage().createNativeModules(JsReactContext(app))
      .first { it.name == "RTKRNPermissions" } as RNPermissionsModule
    val p = settle { noActivity.requestMultiplePermissions(JavaOnlyArray.of(CAMERA), false, it.promise) }
    assertEquals("reject", p.settled)
    assertEquals("E_INVALID_ACTIVITY", p.args[0])
    // An unknown request code returns false, so the activity knows the result was not handled
    // here.
    assertFalse(permissions.onRequestPermissionsResult(99, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED)))
  }

  @Test
  fun screenWakeSetsAndClearsKeepScreenOn() {
    helper.activateScreenWake()
    // activateScreenWake sets FLAG_KEEP_SCREEN_ON on the activity's window and deactivate clears
    // it.
    assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
    helper.deactivateScreenWake()
    assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun orientationIsForcedAndResetToTheSavedOne() {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    // Reset with nothing forced leaves the activity's own orientation unchanged.
    helper.resetOrientation()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    helper.forceLandscape()
    // Forcing twice must still restore SENSOR later, so the second call does not overwrite the
    // saved orientation with LANDSCAPE.
    helper.forceLandscape()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    assertEquals(true, settle { helper.isForcedLandscape(it.promise) }.args[0])
    helper.resetOrientation()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    assertEquals(false, settle { helper.isForcedLandscape(it.promise) }.args[0])
    // Portrait is not landscape, and the final reset still returns to SENSOR after portrait and
    // landscape in turn.
    helper.forcePotrait()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    assertEquals(false, settle { helper.isForcedLandscape(it.promise) }.args[0])
    helper.forceLandscape()
    helper.resetOrientation()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
  }

  @Test
  fun backgroundTimerHoldsTheWakeLockAndEmitsUntilStopped() {
    // Start acquires a wake lock held until stop; the first tick with delay 0 is emitted only once
    // the main looper runs.
    helper.backgroundTimerStart(0)
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    shadowOf(Looper.getMainLooper()).idle()
    // One event named "backgroundTimer" with a null body.
    assertEquals(listOf(listOf("backgroundTimer", null)), js.events)
    helper.backgroundTimerStop()
    assertFalse(wakeLock.isHeld)
  }

  @Test
  fun setTimeoutEmitsItsIdAfterTheDelay() {
    helper.backgroundTimerSetTimeout(7, 500.0)
    // At 499 ms nothing has fired; one more millisecond reaches 500 and emits the timeout with its
    // id 7.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
    assertTrue(js.events.isEmpty())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(listOf(listOf("backgroundTimer.timeout", 7)), js.events)
  }

  /** Plays Android's part: the service that startForegroundService asked for starts. */
  private fun startedMeetingNotification(options: ReadableMap): Notification {
    // The module resolves once it has asked for the service; the service itself starts only below.
    assertEquals("resolve", settle { helper.startMeetingService(options, it.promise) }.settled)
    val intent = shadowOf(app).nextStartedService
    // Built with the queued intent, then onCreate and onStartCommand run with startId 1, as
    // Android would.
    val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
    return shadowOf(service).lastForegroundNotification
  }

  @Test
  fun meetingServiceRunsInTheForegroundUntilStopped() {
    // Each of the four keys sets its part: title, text, channel id and the channel's visible name.
    val n = startedMeetingNotification(
      JavaOnlyMap.of("title", "Standup", "text", "3 people", "channelId", "c1", "channelName", "Meetings")
    )
    assertEquals("Standup", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("3 people", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("c1", n.channelId)
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertEquals("Meetings", nm.getNotificationChannel("c1").name)
    // Stopping queues a stop request for KeepAliveService, which is checked by class name.
    helper.stopMeetingService(JsPromise().promise)
    assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun meetingServiceWithoutKeysUsesTheDefaults() {
    // An empty map gives the default title, text and channel id.
    val n = startedMeetingNotification(JavaOnlyMap())
    assertEquals("In a call", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Tap to return to your meeting", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("rtk_meeting", n.channelId)
  }
}
