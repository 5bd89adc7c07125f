/*
 * Maps the epoch-millisecond stamps in both lists to the distinct local dates they fall on in
 * zone.
 */
package app.garvimex.digest

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 把两路毫秒时间戳合并为“有内容的日期”集合（按 [zone] 换算）。 */
class ActiveDaysTransform(private val zone: ZoneId) {
    suspend operator fun invoke(transcriptDays: List<Long>, momentDays: List<Long>): Set<LocalDate> {
        val set = mutableSetOf<LocalDate>()
        (transcriptDays + momentDays).forEach { set.add(Instant.ofEpochMilli(it).atZone(zone).toLocalDate()) }
        return set
    }
}
