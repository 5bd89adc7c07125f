package app.garvimex.digest

import java.time.Instant
import java.time.ZoneId

/** 定时计算的纯函数。 */
object DigestTime {
    /** 晚于 now 的下一个定时时刻（从当天起三天内）；无则 null。 */
    fun next(points: List<Int>, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Three days cover every point even after all of today's have passed.
        val days = 0L..2L
        val candidates = days.flatMap { d ->
            points.filter { it in 0 until 1440 }.map { p -> date.plusDays(d)
                .atTime(p / 60, p % 60).atZone(zone).toInstant().toEpochMilli() }
        }
        // Strictly later, so a point equal to now rolls forward.
        return candidates.filter { it > now }.minOrNull()
    }

    /** now 早于 target、target 不早于 expires 或 now 已到 expires 时为 true。 */
    fun missed(now: Long, target: Long, expires: Long): Boolean =
        now < target || expires <= target || now >= expires
}
