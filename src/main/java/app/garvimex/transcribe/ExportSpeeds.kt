/*
 * Learns export cost as milliseconds of work per minute of audio and predicts export time from
 * recent samples, persisting them when preferences are given.
 */
package app.garvimex.transcribe

import android.content.SharedPreferences

/**
 * Remembers real encoding speeds across runs (SharedPreferences, 10 samples).
 * The estimate is the median of the newest five.
 */
class ExportSpeeds(private val prefs: SharedPreferences? = null) {
    /**
     * Malformed, non-finite or negative entries are dropped; with no prefs, history starts empty.
     */
    private var samples: List<Double> =
        prefs?.getString("speeds", "")
            ?.split(',')?.mapNotNull { it.toDoubleOrNull()?.takeIf(Double::isFinite)?.takeIf { v -> v >= 0 } }
            ?.takeLast(10) ?: emptyList()

    @Synchronized
    fun record(durationMillis: Long, elapsedMillis: Long) {
        if (durationMillis <= 0) return
        // For example, 30 s of work for 10 min of audio records 3000.
        samples = (samples + elapsedMillis.coerceAtLeast(1) * 60_000.0 / durationMillis)
            .takeLast(10)
        prefs?.edit()?.putString("speeds", samples.joinToString(","))?.apply()
    }

    @Synchronized
    fun estimate(durationMillis: Long): Long {
        val recent = samples.takeLast(5).sorted()
        // Middle value for odd counts, average of the two middles for even counts, 2000 when
        // empty.
        val msPerMinute = when {
            recent.isEmpty() -> 2000.0
            else -> (recent[(recent.size - 1) / 2] + recent[recent.size / 2]) / 2
        }
        return (durationMillis / 60_000.0 * msPerMinute).toLong()
    }
}
