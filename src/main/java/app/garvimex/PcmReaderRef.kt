/*
 * Reads a file's PCM samples through the audio reader, and a null result passes through.
 */
package app.garvimex

import app.garvimex.transcribe.AsrAudioReader
import java.io.File

private class PcmReaderRef(
    private val reader: AsrAudioReader,
) {
    suspend operator fun invoke(file: File): ShortArray? = reader.readPcm(file)
}
