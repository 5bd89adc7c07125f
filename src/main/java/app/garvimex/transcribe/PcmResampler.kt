/*
 * Converts PCM samples at sourceRate to 16 kHz by linear interpolation, one input sample per
 * accept call, and finish pads the tail after the last one.
 */
package app.garvimex.transcribe

/** 将 PCM 重采样到 16 kHz：逐样本线性插值。 */
class PcmResampler(private val sourceRate: Int) {
    private var index = 0L
    private var nextTarget = 0L
    private var previous = 0

    fun accept(sample: Int, output: (Int) -> Unit) {
        // Output n falls at input time n*sourceRate/16000, so every output at or before the
        // current input is emitted; at 48000 Hz, outputs fall on inputs 0, 3, 6.
        while (nextTarget * sourceRate <= index * 16_000L) {
            val position = nextTarget * sourceRate - (index - 1) * 16_000L
            val value = if (index == 0L) sample else {
                (previous + (sample - previous) * (position / 16_000.0))
                    .toInt().coerceIn(-32768, 32767)
            }
            output(value); nextTarget++
        }
        previous = sample; index++
    }

    /** 用最后一个样本补齐到输入时长。 */
    fun finish(output: (Int) -> Unit) {
        while (nextTarget * sourceRate < index * 16_000L) {
            output(previous); nextTarget++
        }
    }
}
