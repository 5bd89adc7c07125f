/*
 * Builds timestamped sentences from offline recognizer results supplied chunk by chunk in order.
 * When a result carries usable token timestamps, append splits its tokens into single-character
 * units placed in milliseconds, then resolves overlap with the previous chunk by matching repeated
 * text or by cutting at the overlap midpoint. Results without timing are kept whole as coarse
 * sentences. result groups the units into sentences and merges them with the coarse ones. The
 * units list, the coarse list and previousEnd carry state between calls.
 */
package app.garvimex.transcribe.local

import app.garvimex.transcribe.AsrSentence
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult
import kotlin.math.abs

internal class TimedSentences {
    /**
     * Counts the chunks whose results had usable token timing.
     */
    var timedChunks = 0
        private set

    private data class UnitText(val text: String, val start: Long, val end: Long, val tag: String?)

    private val units = mutableListOf<UnitText>()
    private val coarse = mutableListOf<AsrSentence>()
    /**
     * End in milliseconds of the last appended chunk; it bounds which new units take part in
     * overlap matching.
     */
    private var previousEnd = 0L

    fun append(result: OfflineRecognizerResult, chunk: PauseChunks.Chunk, tag: String?) {
        // Sample offsets divided by 16 give milliseconds, so sample 48000 becomes 3000 ms.
        val chunkStart = chunk.start / 16L
        val chunkEnd = chunk.end / 16L
        val hasTokenTiming = result.tokens.isNotEmpty() &&
            result.tokens.size == result.timestamps.size &&
            result.timestamps.all { it.isFinite() }
        if (hasTokenTiming) {
            timedChunks += 1
            val chunkUnits = result.tokens.mapIndexed { index, token ->
                val rawStart = chunkStart + (result.timestamps[index] * 1000).toLong()
                val start = rawStart.coerceIn(chunkStart, chunkEnd)
                val nextRaw = result.timestamps.getOrNull(index + 1)
                // A token ends at the next token's start, but at most 400 ms after its own start
                // and within the chunk. For a start of 1000, a next start of 1250 gives 1250,
                // while 1900 gives 1400.
                val end =
                    nextRaw?.let { minOf(chunkStart + (it * 1000).toLong(), start + 400).coerceIn(start, chunkEnd) }
                        ?: minOf(chunkEnd, start + 400)
                // Each character becomes its own unit sharing the token's times and lasting at
                // least 1 ms, so matching and splitting work per character.
                token.replace("▁", " ").replace("@@", "").map {
                    UnitText(it.toString(), start, maxOf(start + 1, end).coerceAtMost(chunkEnd), tag)
                }
            }.flatten().toMutableList()
            if (chunk.overlapSamples > 0 && units.isNotEmpty()) {
                val searchStart =
                    units.indexOfLast { it.start < chunkStart - 300 || it.tag != tag }.let { it + 1 }
                val previousDecisive = (searchStart until units.size)
                    .filter { units[it].text.any { ch -> ch.isLetterOrDigit() } }
                val currentDecisive = chunkUnits.indices.filter {
                    chunkUnits[it].start <= previousEnd + 300 &&
                        chunkUnits[it].text.any { ch -> ch.isLetterOrDigit() }
                }
                val previousText = previousDecisive.joinToString("") { units[it].text }.lowercase()
                val currentText = currentDecisive.joinToString("") { chunkUnits[it].text }.lowercase()
                val maxNeedle = minOf(previousText.length, currentText.length, 80)
                var needle = maxNeedle
                // Finds the longest prefix of the new text, up to 80 characters, that ends the
                // earlier text. With "xabc" and "bcd" this gives 2.
                while (needle > 0 && !previousText.endsWith(currentText.take(needle))) needle--
                if (needle == 1 && (previousDecisive.isEmpty() || currentDecisive.isEmpty() ||
                        abs(units[previousDecisive.last()].start - chunkUnits[currentDecisive.first()].start) > 180)) {
                    needle = 0
                }
                if (needle > 0) {
                    // Drops the matched earlier characters and everything after them, so the new
                    // chunk's copy replaces them.
                    units.subList(previousDecisive[previousDecisive.size - needle], units.size).clear()
                } else {
                    // overlapSamples / 32 is half the overlap in milliseconds, so 8000 samples put
                    // the cut 250 ms after chunkStart.
                    val overlapCut = chunkStart + chunk.overlapSamples / 32L
                    while (units.lastOrNull()?.let { it.start >= overlapCut && it.tag == tag } == true) {
                        units.removeAt(units.lastIndex)
                    }
                    while (chunkUnits.firstOrNull()?.start?.let { it < overlapCut } == true) {
                        chunkUnits.removeAt(0)
                    }
                }
            }
            units += chunkUnits
            previousEnd = chunkEnd
            return
        }
        // An untimed result becomes one sentence spanning the whole chunk if it holds a letter or
        // digit.
        if (result.text.any { it.isLetterOrDigit() }) {
            coarse += AsrSentence(chunkStart, chunkEnd, result.text.trim(), tag)
        }
        previousEnd = chunkEnd
    }

    fun result(): List<AsrSentence> {
        val output = mutableListOf<AsrSentence>()
        val pending = mutableListOf<UnitText>()
        // A sentence takes the first non-blank unit's start and tag and the latest end; text
        // without letters or digits is dropped.
        fun flush() {
            val nonBlank = pending.filter { it.text.isNotBlank() }
            val text = pending.joinToString("") { it.text }.trim()
            if (text.any { it.isLetterOrDigit() }) {
                output += AsrSentence(nonBlank.first().start, nonBlank.maxOf { it.end }, text, nonBlank.first().tag)
            }
            pending.clear()
        }
        units.forEachIndexed { index, unit ->
            if (pending.lastOrNull()?.let { it.tag != unit.tag || unit.start - it.end >= 800 } == true) flush()
            pending += unit
            when (unit.text) {
                "。", "！", "？", "!", "?", "；", ";", "\n" -> flush()
                "." -> {
                    // A period between digits, as in "3.5", stays a decimal point and does not end
                    // the sentence.
                    val previousDigit = units.getOrNull(index - 1)?.text?.all { it.isDigit() } == true
                    val nextDigit = units.getOrNull(index + 1)?.text?.all { it.isDigit() } == true
                    if (!(previousDigit && nextDigit)) flush()
                }
            }
        }
        flush()
        return (output + coarse).sortedBy { it.startMillis }
    }
}
