/*
 * Computes Kaldi-style log mel filterbank features. Each 400-sample window, advanced 160 samples
 * per frame, has its mean removed and is pre-emphasised and windowed. It is then zero-padded to
 * 512 and transformed by the private FFT, and its power spectrum is weighted by 80 triangular mel
 * filters and logged. The window and filter tables are built once per instance, and compute keeps
 * no state between calls.
 */
package app.garvimex.voiceprint

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

class KaldiFbank {
    // Povey window: Hann window raised to the power 0.85
    private val window = DoubleArray(400) { index ->
        val hann = 0.5 - 0.5 * cos(2.0 * PI * index / (400 - 1))
        hann.pow(0.85)
    }
    /**
     * 82 mel-spaced edges from 20 to 7600 Hz give 80 overlapping triangles, and max clamps bins
     * outside each triangle to 0.
     */
    private val filters = Array(80) { band ->
        val low = mel(20.0)
        val width = (mel(7600.0) - low) / (80 + 1)
        val left = low + band * width
        val center = left + width
        val right = center + width
        // 257 bins cover 0 to 8000 Hz in steps of 16000/512 = 31.25 Hz.
        DoubleArray(512 / 2 + 1) { bin ->
            val m = mel(bin * 16000.0 / 512)
            max(0.0, min((m - left) / (center - left), (right - m) / (right - center)))
        }
    }

    fun compute(pcm: ShortArray, normalize: Boolean = true): Array<FloatArray> {
        // Rounds to the nearest frame, for example (24000 + 80) / 160 = 150 frames.
        val frameCount = (pcm.size + 160 / 2) / 160
        val result = Array(frameCount) { FloatArray(0) }
        for (frame in 0 until frameCount) {
            val real = DoubleArray(512)
            val imag = DoubleArray(512)
            for (i in 0 until 400) {
                // Centres each window on its hop, so frame 0 starts at index -120.
                var index = frame * 160 + i - (400 - 160) / 2
                // Reflect indices outside the signal back into it
                while (index < 0 || index >= pcm.size) {
                    // Mirrors including the edge sample: -1 maps to 0 and size maps to size - 1.
                    index = if (index < 0) -index - 1 else pcm.size * 2 - index - 1
                }
                real[i] = pcm[index] / 32768.0
            }
            val mean = real.take(400).sum() / 400
            for (i in 0 until 400) real[i] -= mean
            // Runs backward so each step still reads the previous sample before it is emphasised.
            for (i in 400 - 1 downTo 1) real[i] -= 0.97 * real[i - 1]
            // The first sample has no predecessor, so it is scaled by 1 - 0.97.
            real[0] *= 0.03
            for (i in 0 until 400) real[i] *= window[i]
            fft(real, imag)
            val power = DoubleArray(512 / 2 + 1) { real[it] * real[it] + imag[it] * imag[it] }
            result[frame] = FloatArray(80) { mel ->
                val sum = power.indices.sumOf { power[it] * filters[mel][it] }
                // Floors the energy at a small positive constant so ln never receives zero.
                ln(max(sum, 1.1920928955078125e-07)).toFloat()
            }
        }
        // Subtracts each band's mean over all frames; the frameCount check avoids dividing by
        // zero.
        if (normalize && frameCount > 0) {
            for (mel in 0 until 80) {
                val mean = result.sumOf { it[mel].toDouble() } / frameCount
                result.forEach { it[mel] = (it[mel] - mean).toFloat() }
            }
        }
        return result
    }

    /**
     * Mel scale using the natural log with factor 1127.
     */
    private fun mel(hz: Double) = 1127.0 * ln(1.0 + hz / 700.0)

    // In-place iterative radix-2 FFT; the bit-reversal pass reorders only the real part
    private fun fft(r: DoubleArray, im: DoubleArray) {
        // Needs a power-of-two size; j holds the bit-reversed value of i, advanced by carrying
        // from the top bit down.
        var j = 0
        for (i in 1 until r.size) {
            var bit = r.size shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val realTemp = r[i]; r[i] = r[j]; r[j] = realTemp
            }
        }
        var length = 2
        while (length <= r.size) {
            // The negative angle gives the forward transform; each pass doubles the butterfly
            // span.
            val angle = -2.0 * PI / length
            for (start in 0 until r.size step length) {
                for (i in 0 until length / 2) {
                    val fr = cos(angle * i)
                    val fi = sin(angle * i)
                    val even = start + i
                    val odd = even + length / 2
                    val tr = fr * r[odd] - fi * im[odd]
                    val ti = fr * im[odd] + fi * r[odd]
                    r[odd] = r[even] - tr
                    im[odd] = im[even] - ti
                    r[even] += tr
                    im[even] += ti
                }
            }
            length = length shl 1
        }
    }
}
