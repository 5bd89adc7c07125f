/*
 * Turns interleaved 16-bit PCM into mono 16 kHz frames of 480 samples, carrying partial channel
 * groups, samples and frames across accept calls until reset. Each mono input sample adds weight
 * 16000, and an output sample is emitted each time rate units accumulate.
 */
package app.garvimex.audio

import kotlin.math.min

/** Downmixes interleaved PCM input to mono and resamples it to 16 kHz, in frames of 480 samples. */
class PcmInputConverter(
    private val rate: Int,
    private val channels: Int,
) {
    private var frame = ShortArray(480)
    private var filled = 0
    private var channelSum = 0L
    private var channelCount = 0
    private var weighted = 0.0
    private var weight = 0

    init {
        require(rate > 0 && channels in 1..2)
    }

    fun reset() {
        channelSum = 0L
        channelCount = 0
        weighted = 0.0
        weight = 0
        filled = 0
    }

    fun accept(pcm: ShortArray, count: Int): List<ShortArray> {
        require(count in 0..pcm.size)
        val frames = ArrayList<ShortArray>()
        for (index in 0 until count) {
            channelSum += pcm[index]
            channelCount++
            if (channelCount != channels) continue

            // Downmix averages the channel group; stereo 100 and 300 gives 200.
            val input = (channelSum.toDouble() / channels).also {
                channelSum = 0L
                channelCount = 0
            }
            // At rate 48000, three inputs average into one output; at 8000, one input spans two
            // outputs and repeats.
            var pending = 16000
            while (pending > 0) {
                val span = min(pending, rate - weight)
                weighted += input * span
                weight += span
                pending -= span
                if (weight != rate) continue
                frame[filled++] = (weighted / rate).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                weighted = 0.0
                weight = 0
                if (filled == frame.size) {
                    // The full array is handed out and replaced, so returned frames are never
                    // overwritten.
                    frames += frame
                    frame = ShortArray(480)
                    filled = 0
                }
            }
        }
        return frames
    }
}
