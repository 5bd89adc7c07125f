/*
 * Declares digest mode and scheduled time points in minutes, capped by MAX_TIME_POINTS, plus the
 * next digest time and exact-alarm support.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.StateFlow

interface DigestTiming {
    val mode: StateFlow<DigestMode>
    fun setMode(mode: DigestMode)
    val timePoints: StateFlow<List<Int>>
    fun addTimePoint(minutes: Int)
    fun removeTimePoint(minutes: Int)
    val nextDigestAt: StateFlow<Long?>
    fun canScheduleExact(): Boolean

    companion object {
        /** 定时触发点上限 */
        const val MAX_TIME_POINTS = 8
    }
}
