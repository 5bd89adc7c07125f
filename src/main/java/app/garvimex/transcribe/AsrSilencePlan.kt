package app.garvimex.transcribe

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A reversible view between original lecture time and the shorter time sent to ASR.
 *
 * Only long internal quiet runs are removed; leading and trailing quiet is kept. Each removed
 * run keeps PADDING samples of quiet on both sides.
 */
class AsrSilencePlan private constructor(
    val originalSamples: Int,
    val spans: List<Span>,
) {
    data class Span(val originalStart: Int, val originalEnd: Int, val trimmedStart: Int) {
        val trimmedEnd: Int get() = trimmedStart + originalEnd - originalStart
    }

    val trimmedSamples: Int get() = spans.lastOrNull()?.trimmedEnd ?: 0
    val changed: Boolean get() = trimmedSamples != originalSamples

    /**
     * Map a timestamp in the shortened recognizer's time domain back to the original lecture.
     * A timestamp on the boundary of a removed gap becomes the gap's original start when it is an
     * end, and the gap's original end otherwise.
     */
    fun originalMillis(millis: Long, end: Boolean = false): Long {
        // Samples are 16 per millisecond at 16 kHz.
        val clamped = millis.coerceIn(0L, trimmedSamples / 16L)
        val sample = clamped * 16L
        // With end set, a sample on a span's trimmed end stays in that span and maps to the gap's
        // original start; otherwise it falls into the next span.
        val span = spans.firstOrNull { if (end) sample <= it.trimmedEnd else sample < it.trimmedEnd }
            ?: return originalSamples.toLong() / 16L
        return (span.originalStart + sample - span.trimmedStart) / 16L
    }

    fun restore(result: AsrResult, originalDuration: Long): AsrResult = result.copy(
        sentences = result.sentences.map {
            val start = originalMillis(it.startMillis).coerceIn(0L, originalDuration)
            // End is clamped to at least start, so a restored sentence never has negative length.
            it.copy(startMillis = start, endMillis = originalMillis(it.endMillis, end = true).coerceIn(start, originalDuration))
        },
        durationMillis = originalDuration,
    )

    companion object {
        private const val QUIET_RMS = 0.002
        private const val MIN_PAUSE = 16_000 * 2  // 2 s
        private const val PADDING = 16_000 / 4    // 250 ms before/after voice
        private const val FRAME = 16_000 / 50     // 20 ms

        fun analyze(pcm: ShortArray): AsrSilencePlan = analyze(pcm.size) { start, end ->
            var sum = 0.0
            for (i in start until end) { val value = pcm[i] / 32768.0; sum += value * value }
            // Mean square is compared with the squared threshold, so no square root is needed.
            sum / (end - start) < QUIET_RMS * QUIET_RMS
        }

        /**
         * Analyze 16-bit little-endian PCM without reading the whole file into memory; only one
         * frame is resident at a time.
         */
        fun analyze(file: File): AsrSilencePlan {
            // Requires whole 16-bit samples and a sample count that fits in Int.
            require(file.length() > 0 && file.length() % 2 == 0L && file.length() / 2 <= Int.MAX_VALUE)
            val bytes = ByteArray(FRAME * 2)
            DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
                return analyze((file.length() / 2).toInt()) { start, end ->
                    val count = end - start
                    // Frames arrive in order and back to back, so each call reads exactly the next
                    // count samples; the final frame may be shorter than FRAME.
                    input.readFully(bytes, 0, count * 2)
                    val shorts = ByteBuffer.wrap(bytes, 0, count * 2)
                        .order(ByteOrder.LITTLE_ENDIAN)
                    var sum = 0.0
                    repeat(count) { val value = shorts.short / 32768.0; sum += value * value }
                    sum / count < QUIET_RMS * QUIET_RMS
                }
            }
        }

        private fun analyze(samples: Int, quiet: (Int, Int) -> Boolean): AsrSilencePlan {
            val gaps = mutableListOf<Pair<Int, Int>>()
            var quietStart = -1
            var cursor = 0
            while (cursor < samples) {
                val end = minOf(cursor + FRAME, samples)
                val silent = quiet(cursor, end)
                if (silent && quietStart < 0) quietStart = cursor
                if (!silent && quietStart >= 0) {
                    // quietStart > 0 keeps leading quiet, and trailing quiet never reaches this
                    // branch. A quiet run from 2 s to 5 s (32000 to 80000) removes 36000 to 76000,
                    // which is 2.5 s.
                    if (quietStart > 0 && cursor - quietStart > MIN_PAUSE) {
                        // Drop the quiet run, keeping PADDING samples on each side.
                        gaps += quietStart + PADDING to cursor - PADDING
                    }
                    quietStart = -1
                }
                cursor += FRAME
            }

            val spans = mutableListOf<Span>()
            var start = 0
            var trimmed = 0
            for ((gapStart, gapEnd) in gaps) {
                spans += Span(start, gapStart, trimmed)
                // trimmed advances only by kept samples, so spans tile the trimmed timeline
                // without holes.
                trimmed += gapStart - start
                start = gapEnd
            }
            if (samples > start) spans += Span(start, samples, trimmed)
            return AsrSilencePlan(samples, spans)
        }
    }
}
