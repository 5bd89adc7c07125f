/*
 * Turns interleaved 16-bit PCM into 16 kHz mono chunk by chunk. The position within a frame and
 * the last mono value carry across calls, and finish() emits the tail.
 */
package app.garvimex.importer

// Downmixes (or picks one channel) and linearly resamples to 16 kHz mono.
internal class StreamingResampler(
    private val rate: Int,
    private val channels: Int,
    private val selectedChannel: Int? = null,
) {
    private var previous = 0.0
    private var sum = 0.0
    private var channel = 0
    /**
     * Starting at -1 makes the first full frame input 0, which is emitted as is.
     */
    private var inputIndex = -1L
    private var outputIndex = 0L

    init {
        require(rate > 0 && channels > 0)
    }

    fun accept(samples: ShortArray): ShortArray {
        val output = ArrayList<Short>()
        for (sample in samples) {
            if (selectedChannel == null || channel == selectedChannel) sum += sample
            channel++
            if (channel != channels) continue
            // A selected channel is used unscaled, and otherwise all channels are averaged.
            val mono = if (selectedChannel != null) sum else sum / channels
            inputIndex++
            while (outputIndex * rate <= inputIndex * 16_000L) {
                // Output n sits at input time n*rate/16000. At 8 kHz, input 1 yields outputs 1 and
                // 2 at positions 0.5 and 1.
                val position = outputIndex.toDouble() * rate / 16_000 - (inputIndex - 1L)
                val value = if (inputIndex == 0L) mono else previous + (mono - previous) * position
                output += value.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                outputIndex++
            }
            previous = mono
            sum = 0.0
            channel = 0
        }
        return output.toShortArray()
    }

    fun finish(): ShortArray {
        val output = ArrayList<Short>()
        // Repeats the last value until the output covers the final input interval, and a partial
        // trailing frame is dropped.
        while (outputIndex * rate < (inputIndex + 1L) * 16_000L) {
            output += previous.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            outputIndex++
        }
        return output.toShortArray()
    }
}
