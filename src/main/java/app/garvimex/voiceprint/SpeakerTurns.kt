package app.garvimex.voiceprint

import kotlin.math.abs

/**
 * The SpeakerTurn timeline of a recording — an ordered, gapless partition of
 * [0, recording length) into labeled turns.
 */
object SpeakerTurns {
    data class Turn(val start: Int, val end: Int, val speaker: Int?)  // speaker=null: unknown

    /**
     * Partitions [0, [length]) into turns: boundaries at every span start/end and at the
     * midpoint of every span-free gap. Adjacent turns with the same speaker are merged,
     * and turns longer than [maxSamples] are split into chunks of at most that size.
     */
    fun partition(input: List<Turn>, length: Int, maxSamples: Int = 448_000): List<Turn> {
        /**
         * Spans are clamped into the recording; any left empty are dropped.
         */
        val spans = input.map { it.copy(start = it.start.coerceIn(0, length), end = it.end.coerceIn(0, length)) }
            .filter { it.end > it.start }
        /**
         * With no spans, a length of 1,000,000 gives unknown turns of 448,000, 448,000 and 104,000
         * samples.
         */
        if (spans.isEmpty()) {
            // Nothing diarized: chunk the whole length into unknown turns.
            return (0 until length step maxSamples).map { Turn(it, minOf(maxSamples, length - it) + it, null) }
        }
        val boundaries = (listOf(0, length) + spans.flatMap { listOf(it.start, it.end, ) }).distinct().sorted()
        // Gaps without any span are cut at their midpoint.
        val cuts = boundaries.zipWithNext().mapNotNull { (s, e) ->
            if (spans.any { sp -> sp.start < e && sp.end > s }) null else (s + e) / 2
        }
        /**
         * Example: length 500, speaker 1 on [0,100) and speaker 2 on [300,400) give cuts at 200
         * and 450, and after merging the turns are [0,200) for 1 and [200,500) for 2.
         */
        val bounds = (boundaries + cuts).distinct().sorted()
        val turns = bounds.zipWithNext().map { (start, end) ->
            // A slice covered by spans of one speaker takes that speaker; mixed speakers leave it unknown.
            val overlapping = spans.filter { it.start < end && it.end > start }
            val label = when {
                // Also null when every overlapping span has a null speaker.
                overlapping.isNotEmpty() -> overlapping.map { it.speaker }.distinct().singleOrNull()
                // Span-free slice: take the speaker of the span with the nearest edge.
                else -> {
                    val mid = (start + end) / 2
                    // When distances tie, the earlier span in input order wins.
                    spans.minByOrNull { minOf(abs(mid - it.start), abs(mid - it.end)) }?.speaker
                }
            }
            Turn(start, end, label)
        }
        // Merge adjacent turns with the same label, then split to the window limit.
        val merged = buildList<Turn> {
            for (t in turns) {
                val last = lastOrNull()
                // Unknown turns merge with each other too.
                if (last != null && last.speaker == t.speaker && last.end == t.start) set(lastIndex, last.copy(end = t.end))
                else add(t)
            }
        }
        /**
         * The last chunk of each turn holds the remainder.
         */
        return merged.flatMap { t ->
            (t.start until t.end step maxSamples).map { s -> t.copy(start = s, end = minOf(maxSamples, t.end - s) + s) }
        }
    }
}
