/*
 * Delegates export decoding of src into dst to the ASR audio reader.
 */
package app.garvimex

import app.garvimex.transcribe.AsrAudioReader
import java.io.File

private class DecodeForExport(
    private val reader: AsrAudioReader,
) {
    suspend operator fun invoke(src: File, dst: File) = with(reader) { decodeForExport(src, dst) }
}
