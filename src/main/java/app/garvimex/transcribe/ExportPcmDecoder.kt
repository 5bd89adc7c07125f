/*
 * Decodes the first audio track of a file into 16-bit little-endian PCM and passes it to a suspend
 * callback in chunks of up to 8,192 bytes. One loop feeds compressed samples from MediaExtractor
 * to MediaCodec, then drains the decoded output. Mono 16 kHz output is copied as is. Other output
 * is averaged to mono per frame and fed to a PcmResampler, which is rebuilt whenever the output
 * format changes. A shared timestamp marks the last progress, and the codec and extractor are
 * released in finally on every path.
 */
package app.garvimex.transcribe

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object ExportPcmDecoder {
    suspend fun decode(source: File, emit: suspend (ByteArray) -> Unit) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null; try {
            // first throws NoSuchElementException when no track has an audio MIME type.
            extractor.setDataSource(source.path); val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
            extractor.selectTrack(track); val format = extractor.getTrackFormat(track).apply { setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_16BIT) }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!); codec.configure(format, null, null, 0); codec.start()
            val info = MediaCodec.BufferInfo(); var inputDone = false; var outputDone = false; var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // bytes counts everything emitted, for the final check. buffer gathers PCM until it
            // reaches 8,192 bytes.
            var resampler = PcmResampler(rate); var last = SystemClock.elapsedRealtime(); var bytes = 0L; val buffer = ByteArrayOutputStream(8_192)
            // An empty buffer emits nothing, so calling this after every output buffer does no
            // harm. Each real emit also resets the stall timer.
            suspend fun emitBuffer() { if (buffer.size() > 0) { val array = buffer.toByteArray(); bytes += array.size; emit(array); buffer.reset(); last = SystemClock.elapsedRealtime() } }
            while (!outputDone) {
                // Fail when the decoder makes no progress for 15 seconds.
                coroutineContext.ensureActive(); check(SystemClock.elapsedRealtime() - last < 15_000); var progressed = false
                if (!inputDone) {
                    // A zero timeout means feeding input never blocks the loop.
                    val index = codec.dequeueInputBuffer(0)
                    if (index >= 0) {
                        val input = codec.getInputBuffer(index)!!; input.clear(); val read = extractor.readSampleData(input, 0)
                        // A negative read means the extractor is exhausted. An empty end-of-stream
                        // buffer tells the decoder to flush, and input is never polled again.
                        if (read < 0) { codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true } else { codec.queueInputBuffer(index, 0, read, extractor.sampleTime, 0); extractor.advance() }
                        progressed = true; last = SystemClock.elapsedRealtime()
                    }
                }
                // Only the first output poll of a pass may wait; later ones return at once.
                var timeoutUs = if (progressed) 0L else 10_000L
                while (!outputDone) {
                    // Later polls use timeout 0, so this loop drains only what is ready and leaves
                    // on INFO_TRY_AGAIN_LATER.
                    val index = codec.dequeueOutputBuffer(info, timeoutUs); timeoutUs = 0L
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val output = codec.outputFormat; if (output.containsKey("pcm-encoding")) check(output.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_16BIT)
                        // The output format's channel count and rate can differ from the track's.
                        // The resampler is replaced so it matches the new rate.
                        channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT); rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE); check(channels > 0 && rate > 0); resampler = PcmResampler(rate); last = SystemClock.elapsedRealtime(); continue
                    }
                    if (index < 0) continue
                    try {
                        // Codec-config buffers hold setup data, not audio.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            // The check requires whole frames of 2-byte samples. For stereo,
                            // info.size must be a multiple of 4.
                            val pcm = codec.getOutputBuffer(index)!!.order(ByteOrder.LITTLE_ENDIAN); pcm.position(info.offset); pcm.limit(info.offset + info.size); check(info.size % (channels * 2) == 0)
                            // Mono 16 kHz output is copied through unchanged.
                            if (channels == 1 && rate == 16_000) {
                                val array = ByteArray(info.size); pcm.get(array); var offset = 0
                                // Each copy tops the buffer up to exactly 8,192 bytes before
                                // emitting it, so only the last chunk of a decoder buffer can be
                                // shorter.
                                while (offset < array.size) { val count = minOf(8_192 - buffer.size(), array.size - offset); buffer.write(array, offset, count); offset += count; if (buffer.size() >= 8_192) emitBuffer() }
                            } else {
                                while (pcm.remaining() >= channels * 2) {
                                    // For a stereo frame of 1000 and -2000, the sum is -1000 and
                                    // the average is -500. Each output sample is written low byte
                                    // first.
                                    var sum = 0L; repeat(channels) { sum += pcm.short }; resampler.accept((sum / channels).toInt()) { sample -> buffer.write(sample and 255); buffer.write((sample shr 8) and 255) }
                                    if (buffer.size() >= 8_192) emitBuffer()
                                }
                            }
                            // Flushing here means no emitted chunk spans two decoder buffers.
                            emitBuffer()
                        }
                        // The end-of-stream flag ends both loops. The finally block returns the
                        // buffer even if emit throws.
                        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    } finally { codec.releaseOutputBuffer(index, false) }
                    last = SystemClock.elapsedRealtime()
                }
            }
            // finish hands over any samples the resampler still holds. The check fails when the
            // whole file produced no bytes.
            resampler.finish { sample -> buffer.write(sample and 255); buffer.write((sample shr 8) and 255) }; emitBuffer(); check(bytes > 0) { "录音没有可解码的样本" }
        } finally { runCatching { codec?.stop() }; codec?.release(); extractor.release() }
    }
}
