package app.garvimex.audio

/** A failure of an [AudioSource], with its [Reason]. */
public class AudioSourceException(
    public val reason: Reason,
    message: String? = null,
) : Exception(message) {
    /**
     * Lets callers react to the kind of failure without parsing the message.
     */
    public enum class Reason { NoPermission, Busy, Disconnected, Unknown }
}
