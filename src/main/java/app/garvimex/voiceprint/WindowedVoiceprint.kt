/*
 * Turns transcript timing into bounded audio windows, then uses per-window feature vectors to
 * decide who spoke a line, which stored samples count as trusted, and whether a set of windows may
 * be enrolled automatically. Observations pair a Window with an optional cached feature, and both
 * vote and autoSample consume them. All speaker matching goes through SpeakerIdentity.match
 * against the supplied candidates. The object keeps no state between calls.
 */
package app.garvimex.voiceprint

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.data.VoiceprintSampleEntity
import kotlin.math.max
import kotlin.math.min

/** Pure policy for multi-window identification, guarded enrolment and sample choice. */
object WindowedVoiceprint {
    const val WINDOW_MILLIS = 3_000L
    const val MIN_MILLIS = 1_500L
    const val SURE = 0.50f
    const val VOTE = 0.75f
    const val AUTO_SCORE = 0.85f
    const val AUTO_MILLIS = 2_000L
    const val OUTLIER = 0.45f

    data class Window(val start: Long, val end: Long)
    data class Observation(val window: Window, val feature: VoiceprintFeatureCache.Feature?)

    /** Merges overlapping lines within [start, end] and splits the result into windows of at most [WINDOW_MILLIS]. */
    fun windows(start: Long, end: Long, lines: List<TranscriptLineEntity>): List<Window> {
        val merged = mutableListOf<Window>()
        for (line in lines.sortedBy { it.startAt }) {
            val lineStart = line.startAt.coerceIn(start, end)
            val lineEnd = line.endAt.coerceIn(start, end)
            if (lineEnd <= lineStart) continue
            val previous = merged.lastOrNull()
            // A line that starts at or before the previous span's end extends that span. Because
            // lines are sorted by start, checking only the last span is enough.
            if (previous != null && lineStart <= previous.end) {
                merged[merged.lastIndex] = previous.copy(end = max(lineEnd, previous.end))
            } else {
                merged += Window(lineStart, lineEnd)
            }
        }
        /**
         * Each merged span is cut into consecutive WINDOW_MILLIS chunks, and the last chunk may be
         * shorter: a span 0..7000 gives 0-3000, 3000-6000 and 6000-7000. The sequence stops before
         * a start could reach span.end, so no empty window is produced.
         */
        return merged.flatMap { span ->
            generateSequence(span.start) { next -> (next + WINDOW_MILLIS).takeIf { it < span.end } }
                .map { Window(it, minOf(it + WINDOW_MILLIS, span.end)) }
                .toList()
        }
    }

    /** @param observations windows overlapping [line]; observations without a feature vector are skipped. */
    fun vote(
        line: TranscriptLineEntity,
        observations: List<Observation>,
        candidates: List<SpeakerIdentity.Candidate>,
    ): SpeakerIdentity.Match {
        // Clamped to 1 ms so that a zero-length line cannot cause a division by zero below.
        val duration = (line.endAt - line.startAt).coerceAtLeast(1L).toDouble()
        val durations = linkedMapOf<Long, Double>()
        val scores = linkedMapOf<Long, Double>()
        val names = mutableMapOf<Long, String>()
        var usable = 0.0
        var defaultWeighted = 0.0
        for (observation in observations) {
            val overlap = (min(line.endAt, observation.window.end) - max(line.startAt, observation.window.start))
                .coerceAtLeast(0)
                .toDouble()
            if (overlap == 0.0) continue
            val vector = observation.feature?.vector ?: continue
            val match = SpeakerIdentity.match(vector, candidates)
            usable += overlap
            // When the only candidate is the default speaker (id 0), its weighted score is
            // collected even for windows where no person is returned, and this feeds the fallback.
            if (candidates.size == 1 && candidates.single().id == 0L) {
                defaultWeighted += (match.score ?: 0f) * overlap
            }
            match.personId?.let { id ->
                durations[id] = (durations[id] ?: 0.0) + overlap
                scores[id] = (scores[id] ?: 0.0) + (match.score ?: 0f) * overlap
                names[id] = requireNotNull(match.name)
            }
        }
        val winner = durations.maxByOrNull { it.value }
        // Example: a 4000 ms line with 3000 ms of overlap matched to person 7 at score 0.8 gives
        // 3000/4000 = 0.75, which reaches VOTE. The returned score is the overlap-weighted
        // average, here 0.8.
        if (winner != null && winner.value / duration >= VOTE) {
            return SpeakerIdentity.Match(
                winner.key,
                names[winner.key],
                (scores.getValue(winner.key) / winner.value).toFloat(),
            )
        }
        // When no person reaches VOTE, none is named. With only the default candidate, the score
        // is its weighted score over the whole line, capped at 0.499 so it stays below SURE.
        val fallback = if (usable > 0.0 && candidates.size == 1 && candidates.single().id == 0L) {
            (defaultWeighted / duration).toFloat().coerceAtMost(0.499f)
        } else null
        return SpeakerIdentity.Match(null, null, fallback)
    }

    /** Drops auto-harvested and line-review samples and those whose vectors fail to decode. */
    fun trusted(samples: List<VoiceprintSampleEntity>): List<VoiceprintSampleEntity> =
        samples.filter { it.source != "auto" && it.source != "line-review" }.filter { sample ->
            runCatching { VoiceprintMath.unit(VoiceprintMath.decode(sample.vector)) }.isSuccess
        }

    /** Prefers trusted samples from [sourceId] once there are at least three totalling 30 s; otherwise all trusted samples. */
    fun forInput(
        samples: List<VoiceprintSampleEntity>,
        sourceId: String,
        sources: Map<Long, String>,
    ): List<VoiceprintSampleEntity> {
        val trusted = trusted(samples)
        val local = trusted.filter { sources[it.id] == sourceId }
        // Three 10 s samples from sourceId total 30 000 ms and are used alone. Two samples, or
        // three totalling 29 s, fall back to every trusted sample.
        return if (local.size >= 3 && local.sumOf { it.durationMillis } >= 30_000L) local else trusted
    }

    /** Picks a sample only when every window strongly matches the default speaker and agrees with their representative. */
    fun autoSample(
        observations: List<Observation>,
        candidates: List<SpeakerIdentity.Candidate>,
    ): VoiceprintFeatureCache.Feature? {
        // A single window without a vector rejects the whole set.
        if (observations.isEmpty() || observations.any { it.feature?.vector == null }) return null
        val features = observations.map { requireNotNull(it.feature) }
        // Every window must match the default speaker (id 0) at AUTO_SCORE or higher.
        if (features.any { feature ->
                val found = SpeakerIdentity.match(feature.vector, candidates)
                found.personId != 0L || (found.score ?: 0f) < AUTO_SCORE
            }) return null
        val proposed = VoiceprintMath.representative(features.map { requireNotNull(it.vector) })
        // Every window must also lie close to the set's own representative vector, so a set with
        // one drifting window is rejected.
        if (features.any { VoiceprintMath.cosine(requireNotNull(it.vector), proposed) < AUTO_SCORE }) return null
        // Returns null when every window is shorter than AUTO_MILLIS.
        return features.firstOrNull { it.durationMillis >= AUTO_MILLIS }
    }
}
