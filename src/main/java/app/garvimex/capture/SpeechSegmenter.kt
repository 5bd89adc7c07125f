/*
 * Cuts a stream of PCM buffers, each flagged as speech or not, into segments passed to a Sink. A
 * speech buffer opens a segment that leads with up to 16_000 remembered samples. The segment
 * closes after 32_000 silent samples or at 4_800_000 samples, and a length cut continues in a new
 * segment. Buffers must arrive in stream order. finish or discard closes the open segment.
 */
package app.garvimex.capture

import kotlin.math.min

class SpeechSegmenter(
    private val sink: Sink,
    private val minSpeechSamples: Int = 16_000,
) {
    private val maxSamples = 300 * 16_000L
    private val pauseSamples = 2 * 16_000
    /**
     * Holds the last 16_000 samples, used as the lead-in for a new segment and as the overlap for
     * a continuation. playbackHistory holds one playback flag per sample.
     */
    private val preRoll = ArrayDeque<Short>()
    private val playbackHistory = ArrayDeque<Boolean>()
    private var playing = false
    var active = false
        private set
    private var confirmed = false
    private var continuationSegment = false
    private var start = 0L
    /**
     * Index of the next sample, advanced for every sample accepted.
     */
    private var cursor = 0L
    private var voiced = 0
    private var silence = 0
    private var trailingSpeech = 0
    /**
     * Counts samples written after the lead-in, so a continuation that gets none is not kept.
     */
    private var newSamples = 0L
    private var playbackSamples = 0L

    init {
        require(minSpeechSamples > 0)
    }

    fun accept(pcm: ShortArray, speech: Boolean, playback: Boolean = false) {
        playing = playback
        require(pcm.isNotEmpty())
        if (!active && speech) {
            start = cursor - preRoll.size
            active = true
            sink.begin(start)
            if (preRoll.isNotEmpty()) sink.write(preRoll.toShortArray())
            playbackSamples = playbackHistory.count { it }.toLong()
            sink.playback(playbackSamples)
            preRoll.clear()
            playbackHistory.clear()
        }

        if (!active) {
            remember(pcm)
            cursor += pcm.size
            return
        }

        var offset = 0
        while (offset < pcm.size) {
            val room = (maxSamples - (cursor - start)).toInt()
            // Without speech, a chunk stops where silence reaches the pause. For example, 4_000
            // silent samples after 30_000 silent samples write 2_000 and close the segment.
            val natural = if (speech) Int.MAX_VALUE else (pauseSamples - silence)
            val limit = pcm.size - offset
            val count = min(limit, min(room, natural))
            val chunk = pcm.copyOfRange(offset, offset + count)
            sink.write(chunk)
            newSamples += count
            if (playing) playbackSamples += count
            sink.playback(playbackSamples)
            // Capped at 16_000 and reset by silence, this is the speech carried into a
            // continuation's voiced count.
            trailingSpeech = if (speech) (trailingSpeech + count).coerceAtMost(16_000) else 0
            remember(chunk)
            cursor += count
            if (speech) {
                voiced += count
                if (!confirmed && voiced >= minSpeechSamples) {
                    sink.confirmed()
                    confirmed = true
                }
                silence = 0
            } else {
                silence += count
            }

            if (cursor - start == maxSamples || silence == pauseSamples) {
                // Only a length cut sets capped. If silence reaches the pause on the same sample,
                // the cut counts as a pause.
                val capped = silence < pauseSamples
                val trailing = trailingSpeech
                closeSegment(clearHistory = false)
                // A segment cut at the length cap goes on in a new one that starts with the kept overlap.
                if (capped && (speech || offset + count < pcm.size)) {
                    start = cursor - preRoll.size
                    active = true
                    continuationSegment = true
                    voiced = trailing
                    sink.begin(start)
                    sink.write(preRoll.toShortArray())
                    playbackSamples = playbackHistory.count { it }.toLong()
                    sink.playback(playbackSamples)
                } else if (offset + count < pcm.size) {
                    // A pause is reached only in a non-speech buffer, so the rest of it only feeds
                    // the lead-in.
                    val remainder = pcm.copyOfRange(offset + count, pcm.size)
                    remember(remainder)
                    cursor += remainder.size
                    return
                }
            }
            offset += count
        }
    }

    fun finish() = closeSegment(clearHistory = true)

    fun discard() {
        // Marking the segment inactive after this end stops closeSegment from ending it again.
        if (active) sink.end(cursor, false)
        active = false
        closeSegment(clearHistory = true)
    }

    private fun closeSegment(clearHistory: Boolean) {
        if (active) {
            // A continuation's carried speech can already meet minSpeechSamples, so it is kept
            // only if it got samples beyond the overlap.
            sink.end(cursor, voiced >= minSpeechSamples && (!continuationSegment || newSamples > 0))
        }
        active = false
        voiced = 0
        silence = 0
        playbackSamples = 0L
        newSamples = 0L
        continuationSegment = false
        confirmed = false
        if (clearHistory) {
            preRoll.clear()
            playbackHistory.clear()
            trailingSpeech = 0
        }
    }

    private fun remember(pcm: ShortArray) {
        pcm.forEach {
            preRoll.addLast(it)
            playbackHistory.addLast(playing)
            if (preRoll.size > 16_000) {
                preRoll.removeFirst()
                playbackHistory.removeFirst()
            }
        }
    }

    interface Sink {
        fun begin(startSample: Long)
        fun write(samples: ShortArray)
        fun confirmed() {}
        fun end(endSample: Long, keep: Boolean)
        fun playback(samples: Long) {}
    }
}
