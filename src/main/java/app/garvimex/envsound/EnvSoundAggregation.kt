package app.garvimex.envsound

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** An hour qualifies for an environment tag only when at least this much speech backs it. */
const val ENV_SPEECH_MIN_SEC = 300

/** A tag only qualifies for an hour when it covered at least this much of it and at least
 *  a quarter of the hour's speech. */
const val ENV_TAG_MIN_MS = 180_000L

// Enum sets persist as names joined by commas; unknown names are dropped when read back.
fun Iterable<Enum<*>>.encoded(): String = joinToString(",") { it.name }
/**
 * Unknown names and empty pieces between commas are dropped; duplicates collapse in the set.
 */
inline fun <reified T : Enum<T>> names(value: String): Set<T> =
    value.split(',').mapNotNull { s -> enumValues<T>().firstOrNull { it.name == s } }.toSet()

/**
 * Unlike tags and sounds, an unknown verdict name throws here. isFile reads the disk on each call.
 */
fun EnvSoundRow.view() = SegmentSound(
    segmentId, startAt, endAt, SegmentVerdict.valueOf(verdict), reason,
    names<EnvTag>(tags), names<SpecialSound>(sounds), restored, reportedWrong, File(path).isFile,
)

/** Flagged segments (any verdict but Keep) starting in the half-open range [from, to). */
fun List<EnvSoundRow>.sounds(from: Long, to: Long): List<SegmentSound> =
    filter { it.startAt >= from && it.startAt < to && it.verdict != SegmentVerdict.Keep.name }.map { it.view() }

/**
 * Sound cells for events (by id), from the rows overlapping each event. An event counts as
 * media when an overlapping row is Media and was not reported wrong.
 */
fun mergeSounds(events: List<MemoryEventEntity>, rows: List<EnvSoundRow>): Map<Long, EventSounds> {
    val sorted = rows.sortedBy { it.startAt }
    val active = ArrayList<EnvSoundRow>()
    return buildMap {
        var next = 0
        for (event in events.sortedBy { it.startAt }) {
            // Each row is added once, in start order. Overlap is half-open, so a row ending
            // exactly at an event's start does not count.
            while (next < sorted.size && sorted[next].startAt < event.endAt) active.add(sorted[next++])
            // Events come in start order, so a row that ended before this event starts cannot
            // overlap any later event.
            active.removeAll { it.endAt <= event.startAt }
            // A row added for an earlier, longer event may start after this event ends.
            val overlapping = active.filter { it.startAt < event.endAt }
            if (overlapping.isNotEmpty()) {
                // Events with no overlapping row get no entry.
                put(event.id, EventSounds(
                    eventId = event.id,
                    tags = overlapping.flatMap { names<EnvTag>(it.tags) }.toSet(),
                    sounds = overlapping.flatMap { names<SpecialSound>(it.sounds) }.toSet(),
                    media = overlapping.any { it.verdict == "Media" && !it.reportedWrong },
                ))
            }
        }
    }
}

/**
 * Per-hour sound picture of a day, in local-hour buckets. Environment tags accumulate per
 * chunk by overlap ‚Äî overlapping chunks add ‚Äî so an hour's dominant tag is a sound-ms mode,
 * not a chunk count.
 */
fun hourlySounds(
    date: LocalDate,
    segments: List<SegmentEntity>,
    rows: List<EnvSoundRow>,
    zone: ZoneId,
): List<HourSound> {
    // Hours come from the zone, so a DST day has 23 or 25 buckets, and the hour value repeats on
    // the fall-back day.
    val dayStart = date.atStartOfDay(zone)
    val dayEnd = date.plusDays(1).atStartOfDay(zone)
    val bySegment = rows.associateBy { it.segmentId }
    val out = ArrayList<HourSound>()
    var hourStart = dayStart
    while (hourStart < dayEnd) {
        val hourA = hourStart.toInstant().toEpochMilli()
        val hourB = hourStart.plusHours(1).toInstant().toEpochMilli()
        val onHour = segments.filter { it.sourceId != "voice-input" && it.startAt < hourB && it.endAt > hourA }
        if (onHour.isNotEmpty()) {
            // A segment without a row still counts as speech but adds no tags.
            val chunks = onHour.mapNotNull { bySegment[it.id] }
            val tagMs = LinkedHashMap<EnvTag, ArrayList<Long>>()
            for (chunk in chunks) for (tag in names<EnvTag>(chunk.tags))
                // Each chunk is clipped to the hour. A chunk from 10:50 to 11:10 adds 600_000 ms
                // to each of the two hours.
                tagMs.getOrPut(tag) { ArrayList() }.add(minOf(hourB, chunk.endAt) - maxOf(hourA, chunk.startAt))
            out.add(HourSound(
                hour = hourStart.hour,
                tag = tagMs.maxByOrNull { it.value.sum() }?.key,
                sounds = chunks.flatMap { names<SpecialSound>(it.sounds) }.toSet(),
                speechMinutes = (onHour.filterNot { bySegment[it.id]?.let { c -> c.skipped && !c.restored } ?: false }
                    .sumOf { minOf(hourB, it.endAt) - maxOf(hourA, it.startAt) } / 60_000).toInt(),
                tagMs = tagMs.mapValues { it.value.sum() },
            ))
        }
        hourStart = hourStart.plusHours(1)
    }
    return out
}

/**
 * The environment tag for one hour, or null when the hour does not qualify: at least
 * [ENV_SPEECH_MIN_SEC] of speech, and a tag that covered at least [ENV_TAG_MIN_MS] and at
 * least a quarter of the speech time. The longest such tag wins.
 */
fun hourTag(speechSec: Int, hour: HourSound?): Pair<EnvTag, Long>? {
    hour ?: return null
    // Example: speechSec 1000 needs a tag of at least 250_000 ms. At 600, the 180_000 floor is the
    // one that binds.
    if (speechSec < ENV_SPEECH_MIN_SEC) return null
    return hour.tagMs
        .filter { it.value >= ENV_TAG_MIN_MS && it.value * 4 >= speechSec * 1000L }
        .maxByOrNull { it.value }
        ?.let { it.key to it.value }
}

/**
 * The day's place spans ‚Äî contiguous runs of qualifying hours sharing the same environment
 * tag, as `(tag, firstHour, lastHour, sound milliseconds)`. Hours qualify through [hourTag].
 */
fun envSpans(speechSecByHour: List<Int>, hours: Map<Int, HourSound>): List<EnvSpan> {
    val spans = ArrayList<EnvSpan>()
    for (h in 0..23) {
        val hour = hours[h]
        // A missing hour counts as zero speech, so it never qualifies.
        val (tag, ms) = hourTag(speechSecByHour.getOrElse(h) { 0 }, hour) ?: continue
        val last = spans.lastOrNull()
        // Spans join only for the same tag in the directly following hour, and their ms add up.
        if (last != null && last.tag == tag && last.to == h - 1) {
            spans[spans.lastIndex] = last.copy(to = h, ms = last.ms + ms)
        } else {
            spans.add(EnvSpan(tag, h, h, ms))
        }
    }
    return spans
}
