package app.garvimex.capture

/** Tunable engine constants. */
object CaptureTuning {
    const val SAMPLE_RATE = 16_000
    const val BATTERY_MS = 10 * 60_000L
    const val BIT_RATE = 24_000
    /**
     * 32,000 samples at 16,000 Hz is 2 s.
     */
    const val END_SILENCE_SAMPLES = 32_000     // ~2 s of silence closes a segment
    const val HEARTBEAT_MS = 60_000L
    /**
     * 5 × 60 × 16,000 = 4,800,000 samples.
     */
    const val MAX_SEGMENT_SAMPLES = 5 * 60 * SAMPLE_RATE // hard segment ceiling: 5 min
    const val MIC_RETRY_MS = 3_000L
    const val MIN_SPEECH_SAMPLES = 16_000      // drop sub-1 s "speech"
    const val PRE_ROLL_SAMPLES = 16_000        // ~1 s ahead of each speech onset
    const val RMS_GATE = 0.002f                 // RMS level gate
    const val SPEECH_THRESHOLD = 0.5f
    /**
     * 512 / 16,000 Hz = 32 ms.
     */
    const val VAD_SAMPLES = 512                 // 32 ms window
}
