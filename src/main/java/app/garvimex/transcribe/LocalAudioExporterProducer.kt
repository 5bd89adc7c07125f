package app.garvimex.transcribe

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

// Streams decoded PCM for each selected segment onto the channel in order, reporting progress after
// each one. A segment that fails to decode is reported as bad and ends production. The channel is
// closed on every exit so the receiving side terminates.
internal suspend fun LocalAudioExporter.produceChunks(
    selected: List<ExportSource>,
    excluded: Set<Long>,
    chunks: Channel<ExportChunk>,
    decodeNanos: Ref.LongRef,
) {
    var done = 0
    try {
        for (item in selected) {
            val id = item.row.segment.id
            if (item.audio && id !in excluded) {
                val callbackNanos = Ref.LongRef()
                val frames = Ref.LongRef()
                val t0 = System.nanoTime()
                try {
                    decode(File(item.row.segment.path)) { pcm ->
                        // Time spent handing data to the channel is not counted as decode time.
                        val sendStart = System.nanoTime()
                        chunks.send(ExportChunk.Pcm(id, pcm))
                        callbackNanos.element += System.nanoTime() - sendStart
                        frames.element += pcm.size
                    }
                    // A decode that yields no frames counts as a failure.
                    check(frames.element > 0)
                } catch (c: CancellationException) {
                    // Cancellation is rethrown so a stopped export is never reported as a bad
                    // segment.
                    throw c
                } catch (e: Exception) {
                    chunks.send(ExportChunk.Bad(id))
                    return
                } finally {
                    // This runs on failure too, so partial decode time is counted.
                    decodeNanos.element += System.nanoTime() - t0 - callbackNanos.element
                }
            }
            // Skipped and excluded items still advance progress. Dividing by size + 1 keeps it
            // below 1; with 3 items it reports 0.25, 0.5 and 0.75.
            done++
            chunks.send(ExportChunk.Progress(done.toFloat() / (selected.size + 1)))
        }
    } finally {
        chunks.close()
    }
}
