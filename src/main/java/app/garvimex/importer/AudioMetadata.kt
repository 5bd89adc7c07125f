/*
 * Holds an audio's duration, optional date text and channel count, defaulting to one.
 */
package app.garvimex.importer

data class AudioMetadata(
    val duration: Long,
    val date: String?,
    val channels: Int = 1,
)
