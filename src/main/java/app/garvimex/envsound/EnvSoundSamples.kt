/*
 * Copies a window of PCM16 samples into floats scaled by 1/32768, zero-padding the result to at
 * least 16000 values.
 */
package app.garvimex.envsound

import kotlin.math.max

/** [cn] 从 PCM16 音频中提取指定窗口并转为浮点样本，不足时补零。 */
object EnvSoundSamples {
    fun window(pcm: ShortArray, window: IntRange): FloatArray {
        require(!window.isEmpty() && window.first >= 0 && window.last < pcm.size)
        val size = max(16000, window.count())
        return FloatArray(size) { index ->
            if (index < window.count()) pcm[window.first + index] / 32768f
            else 0f
        }
    }
}
