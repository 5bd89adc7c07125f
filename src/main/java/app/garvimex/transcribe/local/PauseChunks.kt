/*
 * Splits each speaker turn into chunks no longer than LIMIT samples. Every turn is handled on its
 * own. The cut search looks only at the last part of each LIMIT-long window and prefers the middle
 * of a long quiet run. If no quiet run is found, it cuts at the quietest frame and starts the next
 * chunk 16,000 samples earlier.
 */
package app.garvimex.transcribe.local

import app.garvimex.voiceprint.SpeakerTurns
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Splits speaker turns longer than [LIMIT] samples. Each cut is placed in a
 * pause when one is found; otherwise it falls on the quietest frame and the
 * next chunk overlaps the previous one by 16 000 samples.
 */
internal object PauseChunks {
    const val LIMIT = 16_000 * 28

    /**
     * All chunks of one turn share groupStart, the turn's start. overlapSamples tells how far a
     * chunk reaches back into the previous chunk.
     */
    data class Chunk(
        val start: Int,
        val end: Int,
        val speaker: Int?,
        val overlapSamples: Int = 0,
        val groupStart: Int = start,
    )

    fun split(pcm: ShortArray, turns: List<SpeakerTurns.Turn>): List<Chunk> {
        val out = mutableListOf<Chunk>()
        for (turn in turns) {
            var start = turn.start
            var overlap = 0
            var cursor = turn.start
            while (turn.end - start > LIMIT) {
                val fixedEnd = start + LIMIT
                // The search window covers at most the last 80,000 samples of the window and never
                // comes within 16,000 of start. For start 0, it runs from 368,000 to 447,680.
                val earliest = max(start + 16_000, fixedEnd - 80_000)
                val latest = fixedEnd - 320
                var bestStart = -1
                var bestEnergy = Double.MAX_VALUE
                var quiet = -1
                var position = earliest
                while (position <= latest) {
                    val end = min(position + 320, fixedEnd)
                    var sum = 0.0
                    for (index in position until end) {
                        val value = pcm[index] / 32768.0
                        sum += value * value
                    }
                    val rms = sqrt(sum / (end - position))
                    // The comparison uses <=, so on a tie the later frame wins.
                    if (rms <= bestEnergy) {
                        bestEnergy = rms
                        cursor = (position + end) / 2
                    }
                    // A pause is a run of frames with RMS below 0.006 that spans at least 3,200
                    // samples. Its midpoint keeps moving forward while the run grows or a later
                    // run qualifies.
                    if (rms < 0.006) {
                        if (quiet < 0) quiet = position
                        if (end - quiet >= 3_200) bestStart = (quiet + end) / 2
                    } else {
                        quiet = -1
                    }
                    position += 320
                }
                if (bestStart > start) cursor = bestStart
                out += Chunk(start, cursor, turn.speaker, overlap, turn.start)
                // A cut in a pause needs no overlap. A cut at the quietest frame repeats 16,000
                // samples in the next chunk.
                overlap = if (bestStart > start) 0 else 16_000
                start = cursor - overlap
            }
            // What is left of the turn fits within LIMIT and becomes the final chunk.
            if (turn.end > start) out += Chunk(start, turn.end, turn.speaker, overlap, turn.start)
        }
        return out
    }
}
