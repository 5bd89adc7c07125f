/*
 * Loads a file's PCM samples from the shared PCM files, falling back to the reader when they are
 * absent or prepare yields null.
 */
package app.garvimex.envsound

import app.garvimex.transcribe.AsrAudioReader
import app.garvimex.transcribe.SharedPcmFiles

import java.io.File

internal class PcmSource(
    private val sharedPcm: SharedPcmFiles?,
    private val reader: AsrAudioReader,
) : suspend (File) -> ShortArray {
    override suspend fun invoke(file: File): ShortArray =
        sharedPcm?.prepare(file) ?: reader.readPcm(file)
}
