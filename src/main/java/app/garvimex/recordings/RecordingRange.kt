/*
 * Turns a date range with optional times of day into epoch-millisecond bounds in the system
 * default time zone.
 */
package app.garvimex.recordings

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** 一段要打包的范围：起点是 [from] 的 [fromTime]，终点是 [to] 的 [toTime]，按系统默认时区解释。
 *  缺省时间（[LocalTime.MIN]/[LocalTime.MAX]）即整天。 */
data class RecordingRange(
    val from: LocalDate,
    val to: LocalDate,
    val fromTime: LocalTime = LocalTime.MIN,
    val toTime: LocalTime = LocalTime.MAX,
) {
    /** 时间取缺省值，即按整天打包。 */
    val wholeDays: Boolean get() = fromTime == LocalTime.MIN && toTime == LocalTime.MAX

    internal fun startMillis(): Long =
        from.atTime(fromTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * With the default toTime of LocalTime.MAX, the nanoseconds truncate to the day's last
     * millisecond, which ends in 999.
     */
    internal fun endMillis(): Long =
        to.atTime(toTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
