/*
 * Exercises the ValrilixDiagnostics module under Robolectric the way a host app would. startApp
 * sets a recording default handler, resets CrashStore, runs the package's lifecycle listeners,
 * then builds the module and runs its OnCreate. The recording handler goes in first so that the
 * tests can check that crashes still reach it. Tests reach the module only through callAsync by
 * function name. They check crash files, the saved screen, exit reasons after a watermark, and
 * device info.
 */
package expo.modules.genroastdiagnostics

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.os.Build

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionData

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** ValrilixDiagnostics, installed as the app starts and called by name as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class ValrilixDiagnosticsTest {
  private lateinit var app: Application
  private lateinit var diagnostics: ModuleDefinitionData
  /**
   * The last throwable that reached the handler set in startApp; the crash test expects the
   * module's handler to forward the same instance here.
   */
  private var passedOn: Throwable? = null

  /**
   * A new process: Android's own uncaught-exception handler, CrashStore not yet installed, the
   * package's listener run at Application creation, then the module created.
   */
  private fun startApp() {
    Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
    // Clears CrashStore's static installed flag by reflection, so that the listener installs it
    // again on each simulated start, including the second start in
    // nextStartReportsThePreviousScreen.
    CrashStore::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    ValrilixDiagnosticsPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    diagnostics = ValrilixDiagnosticsModule().apply { appContext = AppContext(app) }.definition()
    diagnostics.onCreate!!()
  }

  @Before
  fun host() {
    app = RuntimeEnvironment.getApplication()
    startApp()
  }

  private fun callAsync(name: String, vararg args: Any?): Any? {
    var result: Any? = null
    // The stub runs the body and resolves the promise before callAsync returns, so result is
    // already set here; a body that returns Unit resolves with null.
    diagnostics.callAsync(name, Promise { result = it }, *args)
    return result
  }

  private fun crash(error: Throwable) {
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
    // Crash files are named by the millisecond; a crashed process does not crash again in it.
    Thread.sleep(2)
  }

  @Suppress("UNCHECKED_CAST")
  private fun takeCrashes() = (callAsync("takeCrashes") as List<String>).map(::JSONObject)

  @Test
  fun uncaughtExceptionLeavesACrashFileWithTheScreen() {
    callAsync("setScreen", "Lobby")
    val error = IllegalStateException("boom", IllegalArgumentException("root"))
    crash(error)
    assertSame(error, passedOn)
    val crashes = takeCrashes()
    assertEquals(1, crashes.size)
    assertEquals("Lobby", crashes[0].getString("screen"))
    assertEquals("boom", crashes[0].getString("message"))
    assertEquals(IllegalArgumentException::class.java.name, crashes[0].getString("rootException"))
    // Taking the crashes drains them, so a second call finds none.
    assertEquals(emptyList<JSONObject>(), takeCrashes())
  }

  @Test
  fun keepsTheNewestFiveCrashesAndDrainsThemOldestFirst() {
    // Of seven crashes, only the newest five (3 to 7) are kept, and they come back oldest first.
    for (i in 1..7) crash(RuntimeException("crash $i"))
    assertEquals((3..7).map { "crash $it" }, takeCrashes().map { it.getString("message") })
  }

  @Test
  fun nextStartReportsThePreviousScreen() {
    callAsync("setScreen", "Room")
    // A second start without clearing app storage stands for the next process, which should report
    // the screen set before it.
    startApp()
    assertEquals("Room", (callAsync("getDeviceInfo") as Map<*, *>)["previousScreen"])
  }

  @Test
  fun exitReasonsAreThoseAfterAWatermarkThatOnlyMovesForward() {
    val am = shadowOf(app.getSystemService(ActivityManager::class.java))
    for ((ts, reason) in listOf(1000L to ApplicationExitInfo.REASON_CRASH, 2000L to ApplicationExitInfo.REASON_LOW_MEMORY)) {
      am.addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setTimestamp(ts).setReason(reason).build()
      )
    }
    fun reasons() = (callAsync("getExitReasons") as List<*>).map { (it as Map<*, *>)["reason"] }
    assertEquals(setOf("CRASH", "LOW_MEMORY"), reasons().toSet())
    // A watermark of 1000 hides the exit at exactly 1000 and leaves the one at 2000.
    callAsync("markExitReasonsSeen", 1000.0)
    assertEquals(listOf("LOW_MEMORY"), reasons())
    // A lower watermark of 500 does not move it back, so the exit at 1000 stays hidden.
    callAsync("markExitReasonsSeen", 500.0)
    assertEquals(listOf("LOW_MEMORY"), reasons())
  }

  @Test
  fun deviceInfoReportsMemoryDeviceAndBuild() {
    val info = callAsync("getDeviceInfo") as Map<*, *>
    assertEquals(Build.VERSION.SDK_INT, info["sdkInt"])
    assertEquals(Build.MODEL, info["model"])
    // Memory figures come back as Double megabytes.
    assertTrue((info["totalMemMb"] as Double) >= 0.0)
    assertTrue(info.keys.containsAll(listOf("availMemMb", "maxHeapMb", "versionName", "versionCode")))
  }
}
