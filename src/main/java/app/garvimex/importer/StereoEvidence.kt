/*
 * Accumulates channel energies and cross-energy over interleaved stereo frames, across calls, to
 * judge whether the channels differ.
 */
package app.garvimex.importer

import kotlin.math.abs
import kotlin.math.sqrt

internal class StereoEvidence {
    private var count = 0L
    private var left = 0.0
    private var right = 0.0
    private var cross = 0.0

    /**
     * Only two-channel input counts, and a trailing odd sample is skipped.
     */
    fun accept(samples: ShortArray, channels: Int) {
        if (channels != 2) return
        var index = 0
        while (index + 1 < samples.size) {
            val leftSample = samples[index].toDouble()
            val rightSample = samples[index + 1].toDouble()
            left += leftSample * leftSample
            right += rightSample * rightSample
            cross += leftSample * rightSample
            count += 1
            index += 2
        }
    }

    // Both channels carry enough energy and are only weakly correlated.
    fun distinct(): Boolean = count >= 16_000 &&
        left / count > 40_000.0 &&
        right / count > 40_000.0 &&
        abs(cross) / sqrt(left * right) < 0.8
}
