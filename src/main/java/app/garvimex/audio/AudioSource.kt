package app.garvimex.audio

import kotlinx.coroutines.flow.Flow

/** A source of 16-bit PCM audio. */
public interface AudioSource {
    /** Identity of the source. */
    public val id: String

    /** Human-readable name of the source. */
    public val displayName: String

    /** A stream of [AudioEvent]s from this source. */
    public fun events(): Flow<AudioEvent>

    public companion object {
        // 480 samples at 16000 Hz is 30 ms of audio per frame.
        public const val SAMPLE_RATE: Int = 16000
        public const val FRAME_SAMPLES: Int = 480
    }
}
