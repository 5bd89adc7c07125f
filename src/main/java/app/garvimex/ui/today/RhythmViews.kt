package app.garvimex.ui.today

import app.garvimex.capture.QuietRule
import app.garvimex.digest.MemoryEvent
import app.garvimex.transcribe.TranscriptLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

private fun overlaps(l: TranscriptLine, e: MemoryEvent): Boolean =
    l.startAt < e.endAt && l.endAt > e.startAt

// Milliseconds to whole minutes, rounded up.
private fun Long.toMinutes(): Int = ((this + 59_999L) / 60_000L).toInt()

private fun TranscriptLine.ms(): Long = (endAt - startAt).coerceAtLeast(0L)

/** One date's rhythm, derived from events and transcript lines; null when nothing was said outside media. */
fun dayRhythm(events: List<MemoryEvent>, lines: List<TranscriptLine>): DayRhythm? {
    val zone = ZoneId.systemDefault()
    val media = events.filter { it.isMedia }
    val real = events.filterNot { it.isMedia }
    // A line overlapping any media event counts as media, even if it also overlaps a real event.
    val realLines = lines.filterNot { l -> media.any { overlaps(l, it) } }
    val mediaLines = lines.filter { l -> media.any { overlaps(l, it) } }
    // Returning here also keeps minOf and maxOf below from throwing on an empty list.
    if (realLines.isEmpty()) return null
    val meetings = real.filter { it.scene == "会议" }
    // An event needs at least a minute of overlapping speech to count; on a tie, the first event
    // wins.
    val longest = real.maxByOrNull { e -> realLines.filter { overlaps(it, e) }.sumOf { it.ms() } }
        ?.takeIf { e -> realLines.filter { overlaps(it, e) }.sumOf { it.ms() } >= 60_000L }
        ?.let { it to (realLines.filter { l -> overlaps(l, it) }.sumOf { l -> l.ms() }).toMinutes() }
    return DayRhythm(
        realLines.sumOf { it.ms() }.toMinutes(),
        real.size,
        real.flatMap { it.people }.filter { it != "我" && it.isNotBlank() }.toSet().size,
        meetings.size,
        realLines.filter { l -> meetings.any { overlaps(l, it) } }.sumOf { it.ms() }.toMinutes(),
        realLines.dayRhythmByHour(zone),
        mediaLines.dayRhythmByHour(zone),
        realLines.minOf { it.startAt },
        realLines.maxOf { it.endAt },
        longest,
        media.size,
        real.count { TimelineFilter.HasItems.matches(it) },
        real.count { it.starred },
        real.sumOf { e -> e.items.count { it.category == "灵感" } },
    )
}

// Seconds spoken in each hour of the day, bucketed by line start.
private fun List<TranscriptLine>.dayRhythmByHour(zone: ZoneId): List<Int> {
    val a = IntArray(24)
    // A line that crosses an hour boundary counts wholly in its start hour.
    for (l in this) a[Instant.ofEpochMilli(l.startAt).atZone(zone).hour] += (l.ms() / 1000).toInt()
    return a.toList()
}

/** A ↑/↓ tag when `today` differs from a real `usual` by ≥50% (either direction); else null — no judgment without both. */
private fun compare(today: Int, usual: Int?): String? {
    if (usual == null || usual <= 0) return null
    val p = ((today - usual) * 100f / usual).toInt()
    return if (p >= 50) "↑" else if (p <= -50) "↓" else null
}

/** Declared quiet hours → hour-of-day → rule name, for a date; overnight rules split at midnight, the first rule wins. */
private fun quietHours(rules: List<QuietRule>, date: LocalDate): Map<Int, String> = buildMap {
    for (rule in rules.filter { it.enabled }) {
        // An end at or before the start means the rule crosses midnight. Its late hours need this
        // date's weekday, and its early hours need yesterday's, e.g. 22:30–07:15 gives 22–23 and
        // 0–7.
        val ranges = if (rule.endMinute <= rule.startMinute)
            listOf(((rule.startMinute / 60)..23).takeIf { date.dayOfWeek in rule.days },
                   (0 until (rule.endMinute + 59) / 60).takeIf { date.minusDays(1).dayOfWeek in rule.days })
        else listOf(((rule.startMinute / 60) until ((rule.endMinute + 59) / 60))
            .takeIf { date.dayOfWeek in rule.days })
        ranges.filterNotNull().forEach { r -> r.forEach { h -> putIfAbsent(h, rule.name) } }
    }
}
