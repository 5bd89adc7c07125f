/*
 * Two flags, defaulting to including text and not skipping media.
 */
package app.garvimex.recordings

data class RecordingPackOptions(
    val withText: Boolean = true,
    val skipMedia: Boolean = false,
)
