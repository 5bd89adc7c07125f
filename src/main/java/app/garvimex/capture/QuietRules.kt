/*
 * Expands weekly quiet rules into merged epoch-millisecond spans in a zone and answers queries on
 * them. windowAt and nextChange search the start-sorted spans around now that nearby builds, and
 * recordingGaps walks the spans over a range and returns the time outside them.
 */
package app.garvimex.capture

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object QuietRules {
    private data class Span(val start: Long, val end: Long, val rule: QuietRule)

    private fun spans(rules: List<QuietRule>, first: LocalDate, last: LocalDate, zone: ZoneId): List<Span> =
        buildList {
            var day = first
            while (!day.isAfter(last)) {
                rules.forEach { rule ->
                    if (rule.enabled && day.dayOfWeek in rule.days) {
                        val start = day.atStartOfDay().plusMinutes(rule.startMinute.toLong()).atZone(zone).toInstant().toEpochMilli()
                        // An end minute at or before the start minute ends on the next day: Monday
                        // 22:00–07:00 ends Tuesday 07:00, and equal minutes span a whole day.
                        val endDay = if (rule.endMinute > rule.startMinute) day else day.plusDays(1)
                        val end = endDay.atStartOfDay().plusMinutes(rule.endMinute.toLong()).atZone(zone).toInstant().toEpochMilli()
                        if (end > start) add(Span(start, end, rule))
                    }
                }
                day = day.plusDays(1)
            }
        }.sortedBy { it.start }.fold(mutableListOf<Span>()) { out, span ->
            val last = out.lastOrNull()
            // Overlapping or touching spans merge, keeping the earlier rule and the later end.
            if (last == null || span.start > last.end) {
                out.add(span)
            } else {
                out[out.lastIndex] = last.copy(end = maxOf(last.end, span.end))
            }
            out
        }

    private fun nearby(rules: List<QuietRule>, now: Long, zone: ZoneId): List<Span> {
        val anchor = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return spans(rules, anchor.minusDays(8), anchor.plusDays(15), zone).map { span ->
            when {
                // A span that covers both the week before and the week after today gets no end,
                // for example an all-day rule on every day.
                span.start < anchor.minusDays(7).atStartOfDay(zone).toInstant().toEpochMilli() &&
                    span.end > anchor.plusDays(7).atStartOfDay(zone).toInstant().toEpochMilli() ->
                    span.copy(end = Long.MAX_VALUE)
                else -> span
            }
        }
    }

    fun windowAt(rules: List<QuietRule>, now: Long, zone: ZoneId): QuietWindow? =
        nearby(rules, now, zone).firstOrNull { now in it.start..<it.end }?.let {
            QuietWindow(it.rule, it.end)
        }

    fun nextChange(rules: List<QuietRule>, now: Long, zone: ZoneId): Long? =
        nearby(rules, now, zone).firstNotNullOfOrNull {
            when {
                now < it.start -> it.start
                now < it.end -> it.end.takeIf { edge -> edge != Long.MAX_VALUE }
                else -> null
            }
        }

    /**
     * With a span 12:00–13:00, from 08:00 and until 20:00, the gaps are 08–12 and 13–20. A
     * skipUntil of 12:30 gives 08–12:30 and 13–20, and a skipUntil of 13:00 gives 08–20.
     */
    internal fun recordingGaps(
        rules: List<QuietRule>,
        from: Long,
        until: Long,
        zone: ZoneId,
        manualUntil: Long,
        skipUntil: Long,
    ): List<Pair<Long, Long>> {
        var cursor = maxOf(from, manualUntil).coerceAtMost(until)
        if (cursor >= until) return emptyList()
        // Starting a day earlier catches a span that began the evening before.
        val first = Instant.ofEpochMilli(cursor).atZone(zone).toLocalDate().minusDays(1)
        val last = Instant.ofEpochMilli(until).atZone(zone).toLocalDate()
        return buildList {
            for (span in spans(rules, first, last, zone)) {
                val gapEnd = if (skipUntil > span.start && skipUntil <= span.end) skipUntil else span.start
                if (span.end <= gapEnd || span.end <= cursor) continue
                if (gapEnd > cursor) add(cursor to minOf(gapEnd, until))
                cursor = maxOf(cursor, span.end).coerceAtMost(until)
                if (cursor >= until) break
            }
            if (cursor < until) add(cursor to until)
        }
    }
}
