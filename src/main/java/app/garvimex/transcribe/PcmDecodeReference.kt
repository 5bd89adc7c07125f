/*
 * Adapts ExportPcmDecoder.decode to a suspend function type, passing the file and chunk callback
 * straight through.
 */
package app.garvimex.transcribe

import java.io.File

private class PcmDecodeReference(
    private val receiver: ExportPcmDecoder,
) : suspend (File, suspend (ByteArray) -> Unit) -> Unit {
    override suspend fun invoke(file: File, emit: suspend (ByteArray) -> Unit) {
        receiver.decode(file, emit)
    }
}
