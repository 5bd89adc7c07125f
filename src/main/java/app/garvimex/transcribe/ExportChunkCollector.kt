/*
 * Drains PCM chunks that a background producer decodes into a bounded channel, encodes them into a
 * sink that is created lazily, and reports progress. Each source's start and length in
 * milliseconds build up in the shared positions map, keyed by source id. Caller-owned Ref counters
 * carry sample totals, timings and the last progress time. A Bad chunk aborts collection with an
 * exception, and the producer and channel are cancelled however collection ends.
 */
package app.garvimex.transcribe

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Encodes the chunks of one producer into the export sink, recording each source's position and reporting progress. */
internal suspend fun CoroutineScope.collectExportChunks(exporter: LocalAudioExporter, audio: File, encoder: Ref.ObjectRef<ExportPcmSink?>, positions: MutableMap<Long, Pair<Long, Long>>, samples: Ref.LongRef, encodeNanos: Ref.LongRef, lastUpdate: Ref.LongRef, flow: FlowCollector<ExportProgress>, estimatedDuration: Long, selected: List<ExportSource>, excluded: Set<Long>, decodeNanos: Ref.LongRef) {
    // Capacity 4 limits how far decoding can run ahead of encoding, because the producer suspends
    // while the buffer is full.
    val channel = Channel<ExportChunk>(capacity = 4)
    val producer = launch(Dispatchers.IO) {
        exporter.produceChunks(selected, excluded, channel, decodeNanos)
    }
    try {
        for (chunk in channel) when (chunk) {
            is ExportChunk.Bad -> throw UnreadableExportSegment(chunk.id)
            is ExportChunk.Progress -> {
                // Progress is emitted at most once per 500 ms, measured against the shared
                // lastUpdate.
                val nowNanos = System.nanoTime(); if (nowNanos - lastUpdate.element >= 500_000_000L) {
                    flow.emit(ExportProgress.Working(chunk.fraction))
                    lastUpdate.element = nowNanos
                }
            }
            is ExportChunk.Pcm -> {
                val started = System.nanoTime()
                // The sink is opened only when the first PCM chunk arrives.
                if (encoder.element == null) encoder.element = exporter.sink(audio)
                if (!positions.containsKey(chunk.id)) {
                    // Each source after the first is preceded by 8,000 samples of silence, which
                    // is 500 ms at the 16,000-per-second rate used in the millisecond conversions.
                    if (positions.isNotEmpty()) {
                        encoder.element!!.silence(); samples.element += 8_000L
                    }
                    // Start is taken after that silence, so 32,000 prior samples plus 8,000 gives
                    // 40,000, or 2,500 ms.
                    positions[chunk.id] = 1_000L * samples.element / 16_000L to 0L
                }
                // Each sample is two bytes.
                encoder.element!!.append(chunk.bytes); samples.element += chunk.bytes.size / 2L
                val (start, _) = positions.getValue(chunk.id)
                positions[chunk.id] = start to samples.element * 1_000L / 16_000L - start
                encodeNanos.element += System.nanoTime() - started
                val nowNanos = System.nanoTime(); if (nowNanos - lastUpdate.element >= 500_000_000L) {
                    // A zero estimate is treated as 1 ms, and the fraction is capped at 0.99.
                    val progress = (samples.element * 1_000.0 / 16_000 / estimatedDuration.coerceAtLeast(1L)).toFloat().coerceIn(0f, .99f)
                    flow.emit(ExportProgress.Working(progress)); lastUpdate.element = nowNanos
                }
            }
        }
    } finally {
        // This runs on success, on a Bad chunk and on cancellation, so the producer stops instead
        // of decoding into an abandoned channel.
        producer.cancel(); channel.cancel()
    }
}
