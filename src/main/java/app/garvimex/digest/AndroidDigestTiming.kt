/*
 * Holds the digest schedule: a mode and up to eight daily time points in minutes after midnight,
 * both kept in the digest preferences and exposed as state flows. Each change is committed, then
 * published, then reported through onChanged, all while the object's monitor is held. nextDigestAt
 * is not persisted; it starts as null and is set through next.
 */
package app.garvimex.digest

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidDigestTiming(private val context: Context) : DigestTiming {
    private val prefs = context.getSharedPreferences("digest", Context.MODE_PRIVATE)
    /**
     * An unknown stored name makes valueOf throw, and the mode falls back to Interval.
     */
    private val mutableMode = MutableStateFlow(
        runCatching { DigestMode.valueOf(prefs.getString("digestMode", DigestMode.Interval.name)!!) }.getOrDefault(DigestMode.Interval),
    )
    override val mode: StateFlow<DigestMode> = mutableMode.asStateFlow()
    /**
     * Non-numeric pieces are dropped, so an empty stored string gives no points.
     */
    private val mutablePoints = MutableStateFlow(normalize(
        prefs.getString("timePoints", "").orEmpty().split(',').mapNotNull { it.toIntOrNull() },
    ))
    override val timePoints: StateFlow<List<Int>> = mutablePoints.asStateFlow()
    private val mutableNext = MutableStateFlow<Long?>(null)
    override val nextDigestAt: StateFlow<Long?> = mutableNext.asStateFlow()
    var onChanged: () -> Unit = {}

    @Synchronized
    override fun setMode(mode: DigestMode) {
        if (mode == mutableMode.value) return
        check(prefs.edit().putString("digestMode", mode.name).commit())
        mutableMode.value = mode
        onChanged()
    }

    @Synchronized
    override fun addTimePoint(minutes: Int) {
        // Out-of-range minutes, duplicates and a ninth point are ignored without error.
        if (minutes !in 0..<1440 || minutes in timePoints.value || timePoints.value.size >= MaxPoints) return
        save(timePoints.value + minutes)
    }

    @Synchronized
    override fun removeTimePoint(minutes: Int) {
        if (minutes !in timePoints.value) return
        save(timePoints.value - minutes)
    }

    private fun save(points: List<Int>) {
        val normalized = normalize(points)
        check(prefs.edit().putString("timePoints", normalized.joinToString(",")).commit())
        mutablePoints.value = normalized
        onChanged()
    }

    internal fun next(at: Long?) {
        mutableNext.value = at
    }

    /**
     * Below API 31 exact alarms need no user grant, so only newer systems are asked.
     */
    override fun canScheduleExact(): Boolean = Build.VERSION.SDK_INT < 31 ||
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    private companion object {
        const val MaxPoints = 8
        // For example, [600, 30, 600, 1500] becomes [30, 600]: 1500 lies past the day, the
        // duplicate is removed, and the rest is sorted.
        fun normalize(points: List<Int>): List<Int> =
            points.filter { it in 0..<1440 }.distinct().sorted().take(MaxPoints)
    }
}
