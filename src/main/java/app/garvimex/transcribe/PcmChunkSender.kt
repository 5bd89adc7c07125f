package app.garvimex.transcribe

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

private const val PcmChunkBytes = 8192

private class PcmChunkSender(
    private val chunks: Channel<ExportChunk>,
    private val id: Long,
    private val blocked: Ref.LongRef,
    private val count: Ref.LongRef,
) : suspend (ByteArray) -> Unit{
    override suspend fun invoke(pcm: ByteArray) {
        // Input must be non-empty and of even length.
        require(pcm.isNotEmpty() && pcm.size % 2 == 0)
        var offset = 0
        while (offset < pcm.size) {
            // For example, 20,000 bytes go out as 8192, 8192 and 3616.
            val end = minOf(offset + PcmChunkBytes, pcm.size)
            // Each chunk gets its own copy, so later changes to pcm cannot alter it.
            val chunk = pcm.copyOfRange(offset, end)
            val start = System.nanoTime()
            // Time spent waiting on the channel is added to blocked.
            chunks.send(ExportChunk.Pcm(id, chunk))
            blocked.element += System.nanoTime() - start
            offset = end
        }
        // Added only after every chunk is sent, so a cancelled send leaves count unchanged.
        count.element += pcm.size.toLong()
    }
}
