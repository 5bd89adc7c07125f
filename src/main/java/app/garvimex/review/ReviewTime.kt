package app.garvimex.review

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Pure logic for the review pipeline's content day and daily-generation cutoff.
 */
object ReviewTime {

    /** The cutoff moment on [date], [minutes] after local midnight (clamped to the day), in [zone]. */
    fun cutoff(date: LocalDate, minutes: Int, zone: ZoneId): ZonedDateTime =
        date.atTime(LocalTime.ofSecondOfDay(minutes.coerceIn(0, 1439) * 60L)).atZone(zone)

    /** The review date a generation run at [now] targets, given the daily cutoff [minutes]. */
    fun targetDate(now: ZonedDateTime, minutes: Int): LocalDate {
        // Example: with a cutoff of 360 (06:00), 05:30 targets yesterday, while exactly 06:00
        // targets today, since isBefore excludes equality.
        val today = now.toLocalDate()
        return if (now.isBefore(cutoff(today, minutes, now.zone))) today.minusDays(1) else today
    }
}
