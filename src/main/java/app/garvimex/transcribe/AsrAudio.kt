/*
 * Describes one recording handed to a recognizer, with an optional PCM copy and speaker count.
 */
package app.garvimex.transcribe

import java.io.File

data class AsrAudio(
    val file: File,
    val format: String,
    val durationMillis: Long,
    val separateSpeakers: Boolean = true,
    val pcmFile: File? = null,
    val speakerCount: Int? = null,
)
