package app.garvimex.yuban.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** ISO-8601 (`...Z`) time helpers. */
object CalendarTime {
    private val iso: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

    fun parse(value: String?): Instant? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Formats are tried strictest first; unparseable input gives null instead of throwing.
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            // Values without zone or offset are read in the system zone.
            ?: runCatching { LocalDateTime.parse(raw).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(raw).atStartOfDay(ZoneId.systemDefault()).toInstant() }.getOrNull()
    }

    /**
     * Drops sub-second parts, so 12:00:00.750Z formats as 12:00:00Z.
     */
    fun format(instant: Instant): String = iso.format(instant.truncatedTo(ChronoUnit.SECONDS))

    fun now(): Instant = Instant.now()

    /**
     * A null, empty or unknown name falls back to the system zone.
     */
    fun zoneOf(name: String?): ZoneId =
        runCatching { ZoneId.of(name.orEmpty()) }.getOrElse { ZoneId.systemDefault() }

    /**
     * All-day times are UTC midnight of the event's local date, so the day
     * stays the same under every zone.
     */
    fun allDayStartMillis(value: String, timeZone: ZoneId): Long {
        // An unreadable start falls back to today in the given zone.
        val day = parseDay(value, timeZone) ?: LocalDate.now(timeZone)
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }

    /** The end is exclusive; it falls back to the day after start when missing or not after start. */
    fun allDayEndMillis(start: String, end: String, timeZone: ZoneId): Long {
        val startDay = parseDay(start, timeZone) ?: LocalDate.now(timeZone)
        val endDay = parseDay(end, timeZone)
        val exclusive = when {
            // An end equal to start gives a one-day event.
            endDay == null || !endDay.isAfter(startDay) -> startDay.plusDays(1)
            else -> endDay
        }
        return exclusive.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }

    /**
     * Timed values take their date in the given zone; plain dates are kept as written.
     */
    private fun parseDay(value: String, timeZone: ZoneId): LocalDate? =
        runCatching { LocalDate.parse(value.trim()) }.getOrNull()
            ?: parse(value)?.atZone(timeZone)?.toLocalDate()
}
