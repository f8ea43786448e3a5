// The start. React Native and Expo load this project's classes inside an app, and neither runs
// here: under Robolectric, this does the hosts' part and no more, then calls jobs by module and
// method name as JavaScript would, printing each call, its result and each event sent back.
// Run it with: mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.Service
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReadableMap
import com.mireto.realtimekit.CorePackage
import com.mireto.realtimekit.KeepAliveService

import expo.modules.genroastcall.OngoingCallService
import expo.modules.genroastcall.ValrilixCallModule
import expo.modules.genroastdiagnostics.ValrilixDiagnosticsModule
import expo.modules.genroastdiagnostics.ValrilixDiagnosticsPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData

import java.time.Duration

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

import rnstub.HostActivity
import rnstub.JsPromise
import rnstub.JsReactContext

/**
 * Robolectric supplies the Android framework that both hosts would otherwise run on, so the React
 * Native modules, the Expo modules and their services are driven here inside one JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  /**
   * The one Application shared by the React context, each Expo AppContext and every service
   * started below, so permissions granted on it apply to all of them.
   */
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Modules receive this as their React context; what they emit to JavaScript collects in its
   * events list until printEvents drains it.
   */
  private val js = JsReactContext(app)
  /**
   * Set in run() before the first react() call; calling react() earlier throws because the
   * property is still uninitialized.
   */
  private lateinit var reactModules: Map<String, NativeModule>
  /**
   * Keyed by each definition's own name, such as "ValrilixCall", which is what expo() looks up.
   */
  private val expoModules = mutableMapOf<String, ModuleDefinitionData>()

  /**
   * Formats values for the printed lines: maps as hash maps, notifications by title, text and
   * button titles, lists element by element, strings quoted, and a string opening with "{" parsed
   * as JSON with its "stack" key dropped.
   */
  private fun show(value: Any?): String = when (value) {
    is ReadableMap -> value.toHashMap().toString()
    is Notification -> "notification \"${value.extras.getString(Notification.EXTRA_TITLE)}\" " +
      "\"${value.extras.getString(Notification.EXTRA_TEXT)}\", buttons " +
      (value.actions?.map { it.title } ?: emptyList<Any>())
    is List<*> -> value.map(::show).toString()
    // A crash file, without its long stack.
    is String -> if (value.startsWith("{")) JSONObject(value).apply { remove("stack") }.toString() else "\"$value\""
    else -> value.toString()
  }

  /** A React Native method, found by name; a trailing Promise is JavaScript's. */
  private fun react(module: String, method: String, vararg args: Any?): JsPromise {
    // getValue throws for a module name that CorePackage did not register.
    val target = reactModules.getValue(module)
    // Only the name is matched, not the parameter types, and a name with no public method throws.
    val m = target.javaClass.methods.first { it.name == method }
    val p = JsPromise()
    // One more parameter than arguments means the method ends in a Promise; for multiply(6, 7)
    // with three parameters, JsPromise's promise is appended as the third.
    val async = m.parameterCount > args.size
    val result = m.invoke(target, *(if (async) args.toList() + p.promise else args.toList()).toTypedArray())
    // Runs everything the call posted to the main looper, so results and events posted there are
    // in before printing.
    shadowOf(Looper.getMainLooper()).idle()
    // A settled promise wins, then an unsettled one prints "pending", a void method prints "done",
    // and any other return value is shown, as getRandomBase64(16) returns its string.
    println("$module.$method${args.map(::show)} -> " + when {
      p.settled != null -> "${p.settled} ${p.args.map(::show)}"
      async -> "pending"
      m.returnType == Void.TYPE -> "done"
      else -> show(result)
    })
    // Events print after the call's own line, in the order the modules emitted them.
    printEvents()
    return p
  }

  /**
   * Clearing after printing means each event appears once, under the call that caused it.
   */
  private fun printEvents() {
    js.events.forEach { println("  event ${it.map(::show)}") }
    js.events.clear()
  }

  /** An Expo Function or AsyncFunction, found by name. */
  private fun expo(module: String, function: String, vararg args: Any?, async: Boolean = false) {
    // getValue throws for an Expo module that run() did not register.
    val definition = expoModules.getValue(module)
    // The Promise callback fills resolved only if the function settles before callAsync returns;
    // one that settles later prints null.
    val result = if (async) {
      var resolved: Any? = null
      definition.callAsync(function, Promise { resolved = it }, *args)
      resolved
    } else {
      // A plain Function returns its value directly.
      definition.call(function, *args)
    }
    println("$module.$function${args.map(::show)} -> ${show(result)}")
  }

  /** Android's part: the service that the app asked for starts, and shows its notification. */
  private fun <T : Service> androidStartsService(cls: Class<T>): ServiceController<T> =
    Robolectric.buildService(cls).create().also { androidDelivers(it) }

  /** Android's part: the intent that the app sent reaches the running service. */
  private fun androidDelivers(service: ServiceController<out Service>) {
    // Hands the oldest queued startService intent to the service with startId 1; with nothing
    // queued the intent is null.
    service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    // isStoppedBySelf reports stopSelf, otherwise the last notification passed to startForeground
    // is shown.
    val shadow = shadowOf(service.get())
    println("  android: ${service.get().javaClass.simpleName} " + if (shadow.isStoppedBySelf) "stopped" else
      "in the foreground with ${show(shadow.lastForegroundNotification)}")
  }

  /**
   * One scripted run whose order matters: the handler first, then lifecycle listeners, module
   * creation, the resumed activity, and only then the calls.
   */
  @Test
  fun run() {
    // Android's runtime always has a default uncaught-exception handler.
    Thread.setDefaultUncaughtExceptionHandler { t, e -> println("  android: thread ${t.name} died of $e") }
    // Expo runs its packages' listeners at Application creation.
    ValrilixDiagnosticsPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    // React Native asks the library's package for its modules.
    reactModules = CorePackage().createNativeModules(js).associateBy { it.name }
    // The keys are the names each module reports, which react() uses.
    println("React Native modules: ${reactModules.keys}")
    // Expo creates its modules with an app context and runs their OnCreate.
    for (module in listOf(ValrilixCallModule(), ValrilixDiagnosticsModule())) {
      // Expo events go straight to this callback and print at once, not through js.events.
      module.appContext = AppContext(js) { name, body -> println("  event $name $body") }
      // OnCreate runs before the definition is stored, so no function is called on a module that
      // has not been created.
      val definition = module.definition()
      definition.onCreate?.invoke()
      expoModules[definition.name] = definition
    }
    // Keys come from each definition's name.
    println("Expo modules: ${expoModules.keys}")
    // React Native's host activity resumes.
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    // Resuming gives the React context a current activity, which the permission request below
    // needs.
    js.onHostResume(activity)

    react("Core", "multiply", 6, 7)
    react("Core", "getRandomBase64", 16)
    react("Core", "enableLogging")
    // "x.NONE" is no known permission, so it comes back as unavailable beside the two real ones.
    react("RTKRNPermissions", "checkMultiplePermissions", JavaOnlyArray.of(CAMERA, RECORD_AUDIO, "x.NONE"))
    // Nothing is granted yet, so this asks the activity and prints pending; the JsPromise is kept
    // to read its answer later.
    val asked = react("RTKRNPermissions", "requestMultiplePermissions", JavaOnlyArray.of(CAMERA, RECORD_AUDIO), false)
    // The user's part: grant exactly what was requested and answer through the activity with the
    // same request code, which the permissions module handles.
    val request = shadowOf(activity).lastRequestedPermission
    println("  user: allows ${request.requestedPermissions.toList()}")
    shadowOf(app).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
    // The promise from the earlier request settled during onRequestPermissionsResult above.
    println("  resolved ${asked.settled} ${asked.args.map(::show)}")
    react("RTKHelper", "activateScreenWake")
    react("RTKHelper", "forceLandscape")
    react("RTKHelper", "isForcedLandscape")
    react("RTKHelper", "backgroundTimerStart", 0)
    react("RTKHelper", "backgroundTimerStop")
    // Timeout id 1 fires after 250 ms of looper time, not wall time, so nothing is emitted until
    // idleFor advances the clock.
    react("RTKHelper", "backgroundTimerSetTimeout", 1, 250.0)
    println("  250 ms later")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    printEvents()
    // Only a title is given; the module fills the text and channel with its defaults.
    react("RTKHelper", "startMeetingService", JavaOnlyMap.of("title", "Standup"))
    // Starts KeepAliveService with the intent that startMeetingService queued.
    androidStartsService(KeepAliveService::class.java)
    react("RTKHelper", "stopMeetingService")

    // RECORD_AUDIO was granted in the permission step above, and without it start returns false
    // and sends no intent.
    expo("ValrilixCall", "start", "Ana", "ROOM-7", true, false)
    // The controller is kept so that update, the button tap and stop all reach the same running
    // service.
    val call = androidStartsService(OngoingCallService::class.java)
    expo("ValrilixCall", "update", true)
    androidDelivers(call)
    println("  user: taps Hang up")
    // actions[1] is Hang up, the second button; its saved intent carries the "hangup" extra.
    val hangUp = shadowOf(call.get()).lastForegroundNotification.actions[1].actionIntent
    // Queued like any startService, then delivered, so the service passes "hangup" to its listener
    // and the Expo event prints.
    app.startService(shadowOf(hangUp).savedIntent)
    androidDelivers(call)
    expo("ValrilixCall", "stop")
    // STOP removes the notification and stops the service, so this prints "stopped".
    androidDelivers(call)
    expo("ValrilixCall", "ensurePushChannels")
    expo("ValrilixCall", "canUseFullScreenIntent")
    // Resolves with whether POST_NOTIFICATIONS is granted, which it has not been here.
    expo("ValrilixCall", "requestNotificationPermission", async = true)
    expo("ValrilixCall", "haptic", "answer")

    expo("ValrilixDiagnostics", "setScreen", "Call", async = true)
    // Calls the current default handler directly, as the runtime does for an uncaught exception,
    // without ending the test's thread.
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    expo("ValrilixDiagnostics", "takeCrashes", async = true)
    // Records a low-memory exit for this package in the shadow ActivityManager, with the current
    // time, for getExitReasons to read.
    shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
        .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(System.currentTimeMillis()).build()
    )
    println("  android: records a low-memory exit")
    expo("ValrilixDiagnostics", "getExitReasons", async = true)
    expo("ValrilixDiagnostics", "getDeviceInfo", async = true)
  }
}
