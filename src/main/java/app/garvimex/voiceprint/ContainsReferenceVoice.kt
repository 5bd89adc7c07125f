/*
 * Scans half-overlapping 160,000-sample windows and returns true once one scores cosine at least
 * 0.65 against the reference.
 */
package app.garvimex.voiceprint

internal fun containsReferenceVoice(
    embedder: SpeakerEmbedding,
    pcm: ShortArray,
    reference: FloatArray,
): Boolean {
    for (start in pcm.indices step 80_000) {
        val window = VoiceprintAudio.trimSilence(pcm.copyOfRange(start, minOf(pcm.size, start + 160_000)))
        // Windows under 24,000 samples after trimming silence are skipped.
        if (window.size < 24_000) continue
        if (VoiceprintMath.cosine(embedder.compute(window), reference) >= 0.65f) return true
    }
    return false
}
