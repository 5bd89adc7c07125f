package app.garvimex.audio

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File

/**
 * Whether OGG writing may be tried.
 *
 * Every write runs between a marker file's creation and its removal, so a
 * marker still standing at the next start means the process died inside a
 * write. On API 30+ the last exit reason narrows that down: a readable exit
 * reason that isn't a native crash clears the marker. Otherwise OGG writing is
 * paused for a day.
 */
object OggGuard {
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    const val PAUSE_MS = 24L * 60 * 60 * 1000

    private lateinit var dir: File
    private lateinit var prefs: SharedPreferences
    @Volatile private var pausedUntil = 0L

    fun init(context: Context) {
        dir = File(context.noBackupFilesDir, "ogg-writing").apply { mkdirs() }
        prefs = context.getSharedPreferences("segment-codec", Context.MODE_PRIVATE)
        // Read before the cleanup below. Any file left means a write never reached its finally.
        val leftover = dir.listFiles()?.isNotEmpty() == true
        val nativeCrash = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A failed query gives null, the same as an unknown exit reason.
            runCatching {
                val am = context.getSystemService(ActivityManager::class.java)
                // Exits come most recent first, so only the newest one for this process name is
                // judged.
                val last = am.getHistoricalProcessExitReasons(context.packageName, 0, 10)
                    .firstOrNull { it.processName == context.packageName }
                last?.let { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
            }.getOrNull()
        } else {
            // Exit reasons need API 30; unknown here.
            null
        }
        val now = System.currentTimeMillis()
        val current = prefs.getLong("oggPausedUntil", 0)
        val next = decide(leftover, nativeCrash, now, current)
        // Written only when a new window starts, so oggCrashAt marks that start and not every
        // launch.
        if (next != current) {
            prefs.edit().putLong("oggPausedUntil", next).putLong("oggCrashAt", now).apply()
        }
        // Markers are cleared on every start, so one crash pauses OGG once and not on each later
        // launch.
        dir.listFiles()?.forEach { it.delete() }
        pausedUntil = next
    }

    /**
     * Start a window for a leftover marker unless a readable fact denies a
     * native crash. Unknown (null, every pre-30 device) takes the marker at
     * face value.
     */
    internal fun decide(leftover: Boolean, nativeCrash: Boolean?, now: Long, current: Long): Long =
        if (!leftover || nativeCrash == false) current else now + PAUSE_MS

    fun oggAllowed(now: Long = System.currentTimeMillis()): Boolean = now >= pausedUntil

    /** Run block as one recoverable write, visible to the next start as a file. */
    @Suppress("SwallowedException") // The marker is best-effort.
    fun <T> writing(block: () -> T): T {
        // Before [init] there is no directory, so the block runs without a marker.
        val marker = if (::dir.isInitialized) {
            // Thread id plus nanotime keeps concurrent writes from sharing one marker.
            File(dir, "${Thread.currentThread().id}-${System.nanoTime()}")
                .also { runCatching { it.createNewFile() } }
        } else {
            null
        }
        try {
            return block()
        } finally {
            marker?.delete()
        }
    }

    /** A one-line summary of the codec state, for info. */
    fun describe(now: Long = System.currentTimeMillis()): String {
        val crashed = if (::prefs.isInitialized) prefs.getLong("oggCrashAt", 0) else 0L
        return if (oggAllowed(now)) {
            "录音编码：Opus（主）" +
                if (crashed > 0) "；上次 OGG 写入崩溃 $crashed，已恢复" else ""
        } else {
            "录音编码：AAC（备用），因 $crashed OGG 写入崩溃，暂用到 $pausedUntil"
        }
    }
}
