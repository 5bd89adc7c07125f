/*
 * Reads a file's PCM through the shared PCM helper, handing it the audio reader's readPcm as its
 * read function.
 */
package app.garvimex

import app.garvimex.transcribe.AsrAudioReader
import app.garvimex.transcribe.SharedPcmFiles
import java.io.File

private class SharedPcmRead(
    private val sharedPcm: SharedPcmFiles,
    private val pcmReader: AsrAudioReader,
) {
    suspend operator fun invoke(file: File): ShortArray? =
        sharedPcm.read(file, pcmReader::readPcm)
}
