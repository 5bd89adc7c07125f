package app.garvimex.voiceprint

/** Computes a speaker embedding from PCM samples. */
fun interface SpeakerEmbedding {
    /**
     * No vector length or empty-input behaviour is fixed by this contract.
     */
    fun compute(pcm: ShortArray): FloatArray
}
