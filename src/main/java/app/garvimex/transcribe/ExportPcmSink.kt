package app.garvimex.transcribe

/**
 * Streaming sink for exported PCM audio.
 */
interface ExportPcmSink : AutoCloseable {
    /**
     * AutoCloseable, so callers can wrap it in use and release it even when appending fails.
     */
    suspend fun append(pcm: ByteArray)
    suspend fun finish()
    suspend fun silence()
}
