package app.garvimex.voiceprint

import app.garvimex.data.TranscriptLineEntity
import kotlin.math.min
import kotlin.math.sqrt

object VoiceprintAudio {
    const val RATE = 16_000
    /** Minimum clip length in samples (1.5 s). */
    const val MIN_SAMPLES = RATE * 3 / 2
    /** 20 ms frames quieter than this are treated as silence when trimming a group. */
    const val SILENCE_RMS = 0.002

    /** A speaker-turn group key: the line's speaker tag, else the line itself. */
    fun groupKey(line: TranscriptLineEntity): String =
        line.speakerTag?.let { "tag:$it" } ?: "line:${line.id}"

    /**
     * Builds one clip of a group's spoken audio: takes each line's span (timestamps in ms
     * relative to the segment PCM), merges overlapping or touching spans, drops silent
     * frames from each and concatenates the rest.
     */
    fun group(pcm: ShortArray, segmentStart: Long, lines: List<TranscriptLineEntity>): ShortArray {
        val ranges = lines.mapNotNull { line ->
            val s = ((line.startAt - segmentStart).coerceAtLeast(0) * (RATE / 1000)).coerceAtMost(pcm.size.toLong()).toInt()
            val e = ((line.endAt - segmentStart).coerceAtLeast(0) * (RATE / 1000)).coerceAtMost(pcm.size.toLong()).toInt()
            if (e > s) s until e else null
        }.sortedBy { it.first }
        // Merge overlapping or touching ranges.
        val merged = mutableListOf<IntRange>()
        for (range in ranges) {
            val last = merged.lastOrNull()
            // IntRange ends are inclusive, so first == last.last + 1 means touching and still
            // merges.
            if (last != null && range.first <= last.last + 1) {
                merged[merged.lastIndex] = last.first..maxOf(last.last, range.last)
            } else {
                merged += range
            }
        }
        // Each merged range is trimmed on its own, so frames align to that range's start.
        return merged.map { trimSilence(pcm.copyOfRange(it.first, it.last + 1)) }
            .fold(ShortArray(0)) { acc, b -> acc + b }
    }

    /** Drops 20 ms frames whose RMS is below [SILENCE_RMS]. */
    fun trimSilence(pcm: ShortArray): ShortArray {
        // 320 samples = 20 ms.
        val frame = RATE / 50
        // Sized for the case where nothing is silent; copyOf cuts it to what was kept.
        val out = ShortArray(pcm.size)
        var o = 0
        for (start in 0 until pcm.size step frame) {
            // The final frame may be shorter and is judged by its own mean.
            val end = min(start + frame, pcm.size)
            var sum = 0.0
            for (j in start until end) {
                // Scaled to [-1, 1); the 0.002 threshold is about 65.5 in raw sample units.
                val v = pcm[j] / 32768.0
                sum += v * v
            }
            if (sqrt(sum / (end - start)) >= SILENCE_RMS) {
                pcm.copyInto(out, o, start, end)
                o += end - start
            }
        }
        return out.copyOf(o)
    }
}
