/*
 * Derives display text, a file-name stem, duration and speech flags from one recorded segment and
 * its transcript lines. Every property is recomputed from row on each access, so nothing is
 * cached.
 */
package app.garvimex.recordings

import app.garvimex.data.SegmentWithLines
import app.garvimex.data.TranscriptLineEntity
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class RecordingSource(
    val row: SegmentWithLines,
    val excluded: Boolean = false,
    val eventTitle: String? = null,
) {
    val id: Long get() = row.segment.id
    val file: File get() = File(row.segment.path)
    val day: LocalDate get() = Instant.ofEpochMilli(row.segment.startAt)
        .atZone(ZoneId.systemDefault()).toLocalDate()
    val duration: Long get() = (row.segment.endAt - row.segment.startAt).coerceAtLeast(0)
    /**
     * Duration is clamped at zero, so an end before the start reads 0分0秒; for 125000 ms,
     * 125000/60000 gives 2 minutes and 125000/1000%60 gives 5 seconds, so 2分5秒.
     */
    val durationText: String get() = "${duration / 60000}分${(duration / 1000 % 60)}秒"
    val stem: String get() {
        // The time is formatted with dots rather than colons, so it stays usable in a file name.
        val time = Instant.ofEpochMilli(row.segment.startAt)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm"))
        return "$time $label"
    }
    /**
     * Prefers the event title (16 chars) over the earliest non-blank transcript line (12 chars);
     * cleaning happens before truncation, and a blank result falls back to 未转写.
     */
    private val label: String get() =
        (
            eventTitle?.safe()?.take(16)
                ?: row.lines.sortedBy { it.startAt }.firstOrNull { it.text.isNotBlank() }?.text?.safe()?.take(12)
        )?.trim()?.takeIf(String::isNotBlank) ?: "未转写"
    // Drops characters not allowed in file names, trailing punctuation, and collapses whitespace.
    private fun String.safe(): String =
        filterNot { it in "/\\:*?\"<>|" || it.isISOControl() }.replace(Regex("[\\s，。！？、；：,.!?;]+$"), "").replace(Regex("\\s+"), " ")
    val completed: Boolean get() = row.segment.status in setOf("Done", "Empty")
    /**
     * Lines are ordered by start time with id as a tie-breaker, and the speaker falls back from
     * name to tag to 未知说话人.
     */
    val text: String get() = row.lines
        .filter { it.text.isNotBlank() }
        .sortedWith(compareBy({ it.startAt }, { it.id }))
        .joinToString("\n") { "${it.speakerName ?: it.speakerTag ?: "未知说话人"}：${it.text}" }
        .ifBlank { "（未转写）" }
    val speech: Boolean get() = completed && !excluded && row.lines.any { it.text.isNotBlank() }
}
