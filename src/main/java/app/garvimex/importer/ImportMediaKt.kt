@file:JvmName("ImportMediaKt")

package app.garvimex.importer

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor

/**
 * The start an import is filed under: the recording's own timestamp when it carries one. The
 * fallback is the file's modified time minus its length.
 */
fun suggestedStart(date: String?, modified: Long?, duration: Long): Long? {
    // Tried in order. The two layouts ending in X carry a zone; the last has none.
    val dateLayouts = listOf(
        "yyyyMMdd'T'HHmmss.SSSX",
        "yyyyMMdd'T'HHmmssX",
        "yyyy-MM-dd HH:mm:ss",
    )
    fun startFromDate(raw: String): Long? {
        // A layout with a zone gives an instant; one without is read in the device's zone.
        fun validLocalStart(parse: () -> TemporalAccessor): Long? = runCatching {
            LocalDateTime.from(parse()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrNull()
        fun validInstantStart(parse: () -> TemporalAccessor): Long? = runCatching {
            Instant.from(parse()).toEpochMilli()
        }.getOrNull()
        // ISO instants come first, then ISO offsets, then the listed layouts.
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
            ?: dateLayouts.firstNotNullOfOrNull { layout ->
                val formatter = DateTimeFormatter.ofPattern(layout)
                // A layout that does not match throws and yields null, so the next layout is
                // tried.
                validInstantStart { formatter.parse(raw) } ?: validLocalStart { formatter.parse(raw) }
            }
    }
    // An unparseable date also falls back. For example, modified 1,000,000 minus duration 60,000
    // gives 940,000; a missing or non-positive modified time gives null.
    return date?.let { startFromDate(it) } ?: modified?.takeIf { it > 0 }?.let { modifiedMs -> modifiedMs - duration }
}
