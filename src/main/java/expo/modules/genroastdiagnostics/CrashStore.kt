package expo.modules.genroastdiagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log
import java.io.File
import java.io.InputStream
import org.json.JSONObject

/**
 * On-device crash capture, written into app-private storage.
 *
 *  1. JVM/Kotlin uncaught exceptions — [install] wraps the default
 *     [Thread.UncaughtExceptionHandler]. The JSON crash file is written SYNCHRONOUSLY
 *     inside the handler and only THEN does the process die. The files are drained
 *     later through [takeCrashes].
 *
 *  2. OS-recorded exits (low-memory kills / ANRs / native aborts / JVM crashes) via
 *     [ApplicationExitInfo] (API 30+), read in [exitReasons].
 *
 * [install] is idempotent, and the entry points are wrapped so that diagnostic code
 * cannot itself crash the app.
 */
object CrashStore {
    private const val PREFS = "valrilix_diagnostics"
    private const val DIR = "valrilix-crashes"
    private const val KEY_SCREEN = "screen"
    private const val KEY_LAST_EXIT = "lastExitTs"
    private const val MAX_FILES = 5
    private const val MAX_STACK = 8000
    private const val MAX_TRACE = 8000
    private const val TAG = "ValriLixDiagnostics"

    @Volatile private var installed = false

    /** Current screen key (written into crash files). */
    @Volatile var screen: String = "boot"
    /** Screen key from the PREVIOUS session (read before it's overwritten). */
    @Volatile var previousScreen: String? = null

    fun install(context: Context) {
        // A second call returns here, so the handler is not wrapped around itself and the crash
        // file is not written twice per crash.
        if (installed) return
        installed = true
        // The handler lambda captures this context for the life of the process, so the application
        // context is kept rather than a caller's Activity.
        val app = context.applicationContext ?: context
        try {
            // Read before any setScreen call in this session overwrites the stored key, so it
            // still holds the last screen of the previous run.
            previousScreen = prefs(app).getString(KEY_SCREEN, null)
        } catch (_: Throwable) {}
        try {
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                // Write the crash file FIRST (synchronously) while we're still alive.
                try { writeCrash(app, thread, error) } catch (_: Throwable) {}
                // Then hand over to the previous handler, or kill the process ourselves.
                if (prev != null) {
                    prev.uncaughtException(thread, error)
                } else {
                    // Used only when no earlier handler exists; exitProcess(10) runs if
                    // killProcess has not ended the process by then.
                    android.os.Process.killProcess(android.os.Process.myPid())
                    kotlin.system.exitProcess(10)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "could not install crash handler", t)
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun crashDir(ctx: Context): File {
        val d = File(ctx.filesDir, DIR)
        d.mkdirs()
        return d
    }

    private fun writeCrash(ctx: Context, thread: Thread, error: Throwable) {
        // Unwrap to the deepest cause for a more useful root signature.
        var root = error
        var hops = 0
        // The identity check stops a self-referencing cause; the hop cap of 10 bounds longer cause
        // cycles, which that check alone would not catch.
        while (root.cause != null && root.cause !== root && hops++ < 10) root = root.cause!!

        val json = JSONObject().apply {
            put("kind", "java")
            put("at", System.currentTimeMillis())
            put("thread", thread.name)
            put("exception", error.javaClass.name)
            put("message", (error.message ?: "").take(500))
            put("rootException", root.javaClass.name)
            put("rootMessage", (root.message ?: "").take(500))
            put("stack", Log.getStackTraceString(error).take(MAX_STACK))
            put("screen", screen)
        }
        val dir = crashDir(ctx)
        // Names carry millisecond timestamps, so the name sort below gives oldest-first order for
        // same-length numbers.
        val file = File(dir, "crash-${System.currentTimeMillis()}.json")
        file.writeText(json.toString())

        // Keep only the newest MAX_FILES so storage can't grow unbounded.
        val files = dir.listFiles()?.sortedBy { it.name } ?: return
        if (files.size > MAX_FILES) {
            // Oldest first: with 7 files, the first 2 in sorted order are deleted and the newest 5
            // stay.
            files.take(files.size - MAX_FILES).forEach { it.delete() }
        }
    }

    /** Drain all pending crash JSON files, returning their contents, and delete them. */
    fun takeCrashes(ctx: Context): List<String> {
        val out = mutableListOf<String>()
        try {
            val files = crashDir(ctx).listFiles()?.sortedBy { it.name } ?: return out
            for (f in files) {
                try { out.add(f.readText()) } catch (_: Throwable) {}
                // Deleted even when reading failed, so an unreadable file is not returned or
                // retried on every drain.
                f.delete()
            }
        } catch (_: Throwable) {}
        return out
    }

    /**
     * Persist the current screen key and mirror it, cut to 120 bytes, into the process
     * state summary (API 30+), so a later recorded exit can still be attributed to a screen.
     */
    fun setScreen(ctx: Context, value: String) {
        screen = value
        try {
            prefs(ctx).edit().putString(KEY_SCREEN, value).apply()
        } catch (_: Throwable) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val bytes = value.toByteArray(Charsets.UTF_8)
                // The cut is by bytes, not characters, so a multi-byte UTF-8 character at byte 120
                // may be split and decode to a replacement character in exitReasons.
                am.setProcessStateSummary(if (bytes.size > 120) bytes.copyOf(120) else bytes)
            } catch (_: Throwable) {}
        }
    }

    /** Most recently surfaced/cleared system-exit timestamp (persisted watermark). */
    fun lastSeenExit(ctx: Context): Long =
        try { prefs(ctx).getLong(KEY_LAST_EXIT, 0L) } catch (_: Throwable) { 0L }

    /** Advance the persisted watermark if [ts] is newer than the stored one. */
    fun markExitsSeen(ctx: Context, ts: Long) {
        try {
            val p = prefs(ctx)
            // The watermark only moves forward; an older ts is ignored.
            if (ts > p.getLong(KEY_LAST_EXIT, 0L)) {
                p.edit().putLong(KEY_LAST_EXIT, ts).apply()
            }
        } catch (_: Throwable) {}
    }

    private fun reasonName(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        else -> "REASON_$r"
    }

    /**
     * read may return fewer bytes than asked, so it loops until limit is reached or the stream
     * ends; the stream is closed by use.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray =
        input.use { stream ->
            val buf = ByteArray(limit)
            var off = 0
            while (off < limit) {
                val n = stream.read(buf, off, limit - off)
                if (n <= 0) break
                off += n
            }
            // Trimmed to the bytes actually read, e.g. a 300-byte trace with limit 8000 gives 300
            // bytes.
            buf.copyOf(off)
        }

    /** Bounded printable-run extraction for opaque tombstone/native trace streams. */
    private fun printableRuns(bytes: ByteArray, limit: Int): String {
        val out = StringBuilder()
        val run = StringBuilder()
        fun flushRun() {
            // Runs under 6 characters are dropped as noise; a whole run may push out past limit,
            // hence the take(limit) at the end.
            if (run.length >= 6 && out.length < limit) out.append(run).append('\n')
            run.setLength(0)
        }
        for (b in bytes) {
            // Byte is signed, so masking maps it to 0..255 before the printable-ASCII test.
            val v = b.toInt() and 0xff
            if (v in 0x20..0x7e) run.append(v.toChar()) else flushRun()
            if (out.length >= limit) break
        }
        flushRun()
        return out.toString().take(limit)
    }

    /**
     * Exit reasons the OS recorded since the last watermark.
     * API 30+ only; returns an empty list on older devices.
     */
    fun exitReasons(ctx: Context): List<Map<String, Any?>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val out = mutableListOf<Map<String, Any?>>()
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val since = lastSeenExit(ctx)
            // At most MAX_FILES (5) records are requested, so older exits beyond that are never
            // seen.
            val infos = am.getHistoricalProcessExitReasons(ctx.packageName, 0, MAX_FILES)
            for (ai in infos) {
                // Filters only; this method does not advance the watermark, so the caller must
                // call markExitsSeen or the same exits return next time.
                if (ai.timestamp <= since) continue
                val m = HashMap<String, Any?>()
                m["reason"] = reasonName(ai.reason)
                m["status"] = ai.status
                m["description"] = ai.description?.take(500)
                // Sent as Double; epoch milliseconds stay below 2^53 and convert exactly.
                m["timestamp"] = ai.timestamp.toDouble()
                m["importance"] = ai.importance
                m["pssKb"] = ai.pss.toDouble()
                m["rssKb"] = ai.rss.toDouble()
                m["processName"] = ai.processName
                m["screen"] = try {
                    ai.processStateSummary?.toString(Charsets.UTF_8)
                } catch (_: Throwable) {
                    null
                }
                if (ai.reason == ApplicationExitInfo.REASON_ANR ||
                    ai.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                ) {
                    m["trace"] = try {
                        ai.traceInputStream?.let { stream ->
                            if (ai.reason == ApplicationExitInfo.REASON_ANR) {
                                readLimited(stream, MAX_TRACE).toString(Charsets.UTF_8)
                            } else {
                                // Tombstones are opaque and can be large; bound the bytes
                                // read before deriving a short human-facing signal.
                                printableRuns(readLimited(stream, 512 * 1024), MAX_TRACE)
                            }
                        }
                    } catch (_: Throwable) {
                        null
                    }
                }
                out.add(m)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "exit reasons unavailable", t)
        }
        return out
    }

    private fun versionCodeOf(pi: PackageInfo): Double =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toDouble()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toDouble()
        }

    /** Device + memory snapshot. */
    fun deviceInfo(ctx: Context): Map<String, Any?> {
        val m = HashMap<String, Any?>()
        // Memory (all best-effort)
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val mb = 1024L * 1024L
            // Integer division floors before conversion, e.g. 4_000_000_000 bytes gives 3814, not
            // 3814.7.
            m["totalMemMb"] = (mi.totalMem / mb).toDouble()
            m["availMemMb"] = (mi.availMem / mb).toDouble()
            m["lowMemory"] = mi.lowMemory
            m["isLowRamDevice"] = am.isLowRamDevice
            m["memoryClassMb"] = am.memoryClass
            m["largeMemoryClassMb"] = am.largeMemoryClass
        } catch (_: Throwable) {}
        try {
            m["maxHeapMb"] = (Runtime.getRuntime().maxMemory() / (1024L * 1024L)).toDouble()
        } catch (_: Throwable) {}
        // Device identity
        m["model"] = Build.MODEL
        m["manufacturer"] = Build.MANUFACTURER
        m["osVersion"] = Build.VERSION.RELEASE
        m["sdkInt"] = Build.VERSION.SDK_INT
        // The first entry is the device's preferred ABI; an empty array yields null.
        m["abi"] = Build.SUPPORTED_ABIS.firstOrNull()
        // Build identity
        try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            m["versionName"] = pi.versionName
            m["versionCode"] = versionCodeOf(pi)
        } catch (_: Throwable) {}
        // Correlate with the prior session (read at install() time, before overwrite)
        m["previousScreen"] = previousScreen
        return m
    }
}
