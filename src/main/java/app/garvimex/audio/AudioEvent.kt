package app.garvimex.audio

/** One item from an [AudioSource]: a frame of samples, or a change in availability. */
public sealed interface AudioEvent {
    /** A frame of 16-bit PCM samples. */
    public class Frame(public val samples: ShortArray) : AudioEvent

    /** The source is open and delivering [Frame]s. */
    public data object Available : AudioEvent

    /** The source is unavailable, for the given [reason]. */
    public data class Busy(public val reason: String) : AudioEvent
}
