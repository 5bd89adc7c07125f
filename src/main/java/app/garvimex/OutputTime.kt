package app.garvimex

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Times as pushes, cards, diaries and the memory folder write them: "3月5日 14:20", with the year
 * only when it differs from [today]'s; an event gives its end time alone when it ends the day it began.
 */
class OutputTime(
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val today: LocalDate = LocalDate.now(zone),
) {
    fun moment(at: Long): String {
        val time = Instant.ofEpochMilli(at).atZone(zone)
        return time.format(if (time.year == today.year) SAME_YEAR else OTHER_YEAR)
    }

    fun event(startAt: Long, endAt: Long): String {
        val start = Instant.ofEpochMilli(startAt).atZone(zone)
        val end = Instant.ofEpochMilli(endAt).atZone(zone)
        return if (end.toLocalDate() == start.toLocalDate()) "${moment(startAt)}–${end.format(CLOCK)}"
        else "${moment(startAt)}–${moment(endAt)}"
    }

    private companion object {
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val SAME_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")
        val OTHER_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")
    }
}
