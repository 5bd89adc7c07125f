/*
 * Turns per-frame speech labels into one clip of background audio. Collector turns the frame
 * stream into ordered non-speech sample ranges. extract trims those ranges, drops the short ones,
 * and copies what remains into a single array of capped length.
 */
package app.garvimex.envsound

object EnvSoundGaps {
    const val MIN_SAMPLES = 32000
    private const val LIMIT = 480000
    data class Result(val pcm: ShortArray, val availableSamples: Int)

    fun extract(pcm: ShortArray, nonSpeech: List<IntRange>): Result {
        var last = -1
        val core = nonSpeech.mapNotNull {
            // Ranges must be non-empty, inside pcm, ascending and non-overlapping.
            require(it.first > last && it.last < pcm.size && !it.isEmpty()); last = it.last
            val length = it.last - it.first + 1
            // Ranges under 8000 samples are dropped, and the rest lose 1600 samples at each end;
            // for example, 0..9999 becomes 1600..8399.
            if (length < 8000) null else it.first + 1600..it.last - 1600
        }
        val available = core.sumOf { it.last - it.first + 1 }
        if (available < MIN_SAMPLES) return Result(ShortArray(0), available)
        val output = ShortArray(minOf(available, LIMIT))
        // Too much gap audio: take 30 evenly spaced windows of 16000 samples instead.
        val windows = if (available <= LIMIT) listOf(0..<available) else (0..<30).map { index ->
            val start = (index.toLong() * (available - 16000) / 29).toInt()
            // With 1000000 available samples, window 29 starts at 984000 and ends on the last
            // sample. The Long arithmetic keeps index times the span from overflowing.
            start..<start + 16000
        }
        var source = 0
        var sourceStart = 0
        var written = 0
        windows.forEach { window ->
            var offset = window.first
            while (offset <= window.last) {
                val range = core[source]
                val end = sourceStart + range.last - range.first + 1
                // core is read as one concatenation; sourceStart is where core[source] begins in it.
                if (offset >= end) { source++; sourceStart = end; continue }
                val count = minOf(window.last - offset + 1, end - offset)
                val start = range.first + offset - sourceStart
                pcm.copyInto(output, written, start, start + count)
                written += count
                offset += count
            }
        }
        check(written == output.size)
        return Result(output, available)
    }

    class Collector {
        private var offset = 0
        private var start = -1
        private val ranges = ArrayList<IntRange>()
        fun accept(size: Int, speech: Boolean) {
            require(size > 0)
            if (speech && start >= 0) {
                // Speech after a non-speech run closes that range where the current frame starts.
                ranges += start..<offset
                start = -1
            } else if (!speech && start < 0) start = offset
            offset += size
        }
        /**
         * A non-speech run still open at the end is closed at the end of pcm.
         */
        fun finish(pcm: ShortArray): Result { check(offset == pcm.size); return extract(pcm, if (start >= 0) ranges + listOf(start..<offset) else ranges) }
    }
}
