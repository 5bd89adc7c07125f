package app.garvimex.audio

/**
 * Per-input-kind VAD (voice-activity-detection) tuning.
 *
 * Stable per input kind, NOT per-session adaptive.
 */
data class VadSensitivity(
    /**
     * RMS floor below which a frame is treated as digital silence.
     */
    val rmsGate: Float,
    /**
     * Threshold above which a frame is treated as speech.
     */
    val speechThreshold: Float,
    /**
     * Minimum sustained speech duration, in samples.
     */
    val minSpeechSamples: Int,
    /**
     * If true, [detectionGain] lifts low-level signals before detection.
     */
    val boostDetection: Boolean,
) {
    companion object {
        val DEFAULT = VadSensitivity(
            rmsGate = 0.002f,
            speechThreshold = 0.5f,
            minSpeechSamples = 16000,
            boostDetection = false,
        )

        val EXTERNAL = VadSensitivity(
            rmsGate = 0.0005f,
            speechThreshold = 0.4f,
            minSpeechSamples = 6400,
            boostDetection = true,
        )

        fun forInput(kind: InputKind): VadSensitivity = when (kind) {
            // Only Phone gets DEFAULT; every other kind falls through to EXTERNAL.
            InputKind.Phone -> DEFAULT
            else -> EXTERNAL
        }
    }

    /**
     * Gain multiplier to apply to a frame's RMS for *detection* purposes only.
     */
    fun detectionGain(rms: Float): Float {
        // Zero or negative RMS returns 1 so the division below never divides by zero.
        if (!boostDetection || rms <= 0f) return 1f
        // Target RMS of ~0.02 for detection, capped at 8x.
        val target = 0.02f
        // Example: rms 0.005 gives 4x; rms 0.001 would give 20x but is capped at 8x; rms above
        // 0.02 is clamped up to 1x, so this never attenuates.
        return (target / rms).coerceIn(1f, 8f)
    }
}
