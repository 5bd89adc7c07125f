package app.garvimex.voiceprint

import kotlin.math.max
import kotlin.math.min

/**
 * Checks whether a recording holds a single speaker by embedding several 3 s windows that are
 * mostly speech and requiring them to agree with each other and with their representative.
 */
object SpeakerPrecheck {
    private const val RATE = 16_000
    private const val WINDOW = RATE * 3      // 3 s windows
    private const val STEP = RATE * 3
    private const val SIMILARITY = 0.5f
    const val ENABLED = true

    /** 3 s windows stepped across the recording, plus a final window ending at the last sample;
     *  empty when the recording is too short or too long to check. */
    fun windows(samples: Int): List<IntRange> {
        // Accepts only 96,000 to 4,800,512 samples; below two windows there is nothing to compare.
        if (samples !in WINDOW * 2..4_800_512) return emptyList()
        val lastStart = samples - WINDOW
        val starts = (0..lastStart step STEP).toMutableList()
        // STEP equals WINDOW, so only the added last window can overlap: 100,000 samples give
        // starts 0, 48,000 and 52,000.
        if (starts.last() != lastStart) starts += lastStart
        return starts.map { it until it + WINDOW }
    }

    /**
     * True when at least three windows that are at least 80 % covered by [speech] embed
     * close to each other and to their representative; false otherwise.
     */
    fun single(pcm: ShortArray, speech: List<IntRange>, embedding: SpeakerEmbedding): Boolean {
        val windows = windows(pcm.size).filter { w ->
            var overlap = 0
            for (r in speech) overlap += (min(r.last, w.last) - max(r.first, w.first) + 1).coerceAtLeast(0)
            // Ends are inclusive; a window needs 38,400 samples inside speech ranges.
            overlap >= 0.8 * WINDOW
        }
        if (windows.size < 3) return false  // too little speech to judge
        // Spreads eight picks over the list, keeping first and last: 15 windows give indices 0, 2,
        // 4 … 14.
        val checked = if (windows.size > 8) (0 until 8).map { windows[it * (windows.size - 1) / 7] } else windows
        val vectors = ArrayList<FloatArray>()
        for (w in checked) {
            val v = VoiceprintMath.unit(embedding.compute(pcm.copyOfRange(w.first, w.last + 1)))
            if (v.size != 192) return false
            // Every pair must agree, not just neighbours, and one mismatch rejects at once.
            if (vectors.any { VoiceprintMath.cosine(it, v) < SIMILARITY }) return false
            vectors += v
        }
        val portrait = VoiceprintMath.representative(vectors)
        return vectors.all { VoiceprintMath.cosine(it, portrait) >= SIMILARITY }
    }
}
