/*
 * Turns a recording into data for speech recognition and streams it out in pieces. prepare checks
 * the file and either passes pcm, ogg or wav through or decodes m4a into a temporary 16-bit PCM
 * file, returning a Prepared handle that deletes only files it created. chunks then reads a
 * Prepared file and gives pieces to a send callback: raw formats in blocks of up to 6400 bytes,
 * ogg as groups of whole pages, with the final piece flagged. decode drives MediaExtractor and
 * MediaCodec, averages channels to one sample per frame and writes each sample through
 * PcmResampler; readPcm and decodeForExport reuse it. Blocking work runs on Dispatchers.IO and the
 * loops check for cancellation.
 */
package app.garvimex.transcribe

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Converts supported recordings to the PCM/OGG streams sent for recognition. */
class AsrAudioReader(private val cacheDir: File) {
    /**
     * Pairs a file with its format label; temporary marks whether this handle owns the file, so
     * closing it, for example through use, never deletes the caller's original recording.
     */
    data class Prepared(
        val file: File,
        val format: String,
        val temporary: Boolean,
    ) : AutoCloseable {
        override fun close() {
            if (temporary) file.delete()
        }
    }

    suspend fun prepare(audio: AsrAudio): Prepared = withContext(Dispatchers.IO) {
        if (!audio.file.isFile || audio.file.length() == 0L) {
            throw AsrException(AsrError.Audio)
        }
        // A wav file is not converted; chunks treats every format other than ogg as raw bytes, so
        // it is streamed byte for byte like pcm.
        when (audio.format) {
            "pcm", "ogg", "wav" -> Prepared(audio.file, audio.format, false)
            "m4a" -> {
                val temporary = File.createTempFile("asr-", ".pcm", cacheDir)
                try {
                    decode(audio.file, temporary)
                } catch (e: Exception) {
                    temporary.delete()
                    // The temp file is deleted on every failure, but cancellation is rethrown
                    // unchanged so the coroutine still cancels; any other error, including a check
                    // failure or a file with no audio track, becomes AsrError.Audio.
                    if (e is CancellationException) throw e
                    throw AsrException(AsrError.Audio)
                }
                Prepared(temporary, "pcm", true)
            }
            else -> throw AsrException(AsrError.Audio)
        }
    }

    /**
     * Decodes to a scratch file and reads it back through readPcm16; the finally deletes the
     * scratch file even when decoding or reading fails.
     */
    suspend fun readPcm(source: File): ShortArray = withContext(Dispatchers.IO) {
        require(source.isFile && source.length() > 0) { "录音已过期或不存在" }
        val decoded = File.createTempFile("asr-voiceprint-", ".pcm", cacheDir)
        try {
            decode(source, decoded)
            readPcm16(decoded)
        } finally {
            decoded.delete()
        }
    }

    companion object {
        /**
         * An even byte count, so a full raw chunk always holds whole 16-bit samples (3200 of
         * them).
         */
        private const val CHUNK = 6400
        private const val MAX_OGG_GROUP = 65536

        /**
         * Streams the prepared PCM/OGG data in chunks, flagging the last one.
         */
        suspend fun chunks(
            prepared: Prepared,
            send: suspend (ByteArray, Boolean) -> Unit,
        ) {
            // Reads one piece ahead so the last flag can be set on the piece actually sent last; a
            // file that yields no piece at all is rejected.
            prepared.file.inputStream().buffered().use { input ->
                val oggFrames = if (prepared.format == "ogg") OggFrames(input) else null
                var current: ByteArray? = nextChunk(oggFrames, input, prepared)
                    ?: throw AsrException(AsrError.Audio)
                while (current != null) {
                    coroutineContext.ensureActive()
                    val afterCurrent = nextChunk(oggFrames, input, prepared)
                    send(current, afterCurrent == null)
                    current = afterCurrent
                }
            }
        }

        private fun nextChunk(frames: OggFrames?, input: InputStream, prepared: Prepared): ByteArray? {
            // For ogg only the page grouper is used; once it runs dry the stream ends rather than
            // falling back to raw reading.
            frames?.next()?.let { return it }
            return if (frames == null) input.chunk(prepared.format) else null
        }

        /**
         * Reads exactly count bytes, looping over short reads, and treats an early end of stream
         * as bad audio.
         */
        private fun InputStream.read(count: Int): ByteArray {
            val result = ByteArray(count)
            var offset = 0
            while (offset < count) {
                val read = read(result, offset, count - offset)
                if (read < 0) throw AsrException(AsrError.Audio)
                offset += read
            }
            return result
        }

        private fun InputStream.chunk(format: String): ByteArray? {
            // One byte is read first so a clean end of stream returns null before any buffer is
            // filled.
            val first = read()
            if (first < 0) return null
            if (format != "ogg") {
                val result = ByteArray(CHUNK)
                result[0] = first.toByte()
                var filled = 1
                while (filled < result.size) {
                    val read = read(result, filled, result.size - filled)
                    // The last raw chunk may be short: a 7000-byte file yields 6400 bytes, then
                    // 600.
                    if (read < 0) break
                    filled += read
                }
                // Only a short final chunk can be odd here; an odd length means a split 16-bit
                // sample.
                if (filled % 2 != 0) throw AsrException(AsrError.Audio)
                return result.copyOf(filled)
            }
            // An ogg page header is 27 bytes; byte 4 must be version 0 and byte 26 gives the
            // number of lacing values, whose sum is the payload length, so lacing values 255, 255,
            // 10 mean a 520-byte payload.
            val header = byteArrayOf(first.toByte()) + read(26)
            if (String(header, 0, 4, Charsets.US_ASCII) != "OggS" || header[4] != 0.toByte()) {
                throw AsrException(AsrError.Audio)
            }
            val segments = read(header[26].toInt() and 0xff)
            return header + segments + read(segments.sumOf { it.toInt() and 0xff })
        }

        private class OggFrames(private val input: InputStream) {
            /**
             * Kept across calls so each group's duration is measured from the last position seen
             * in the previous group.
             */
            private var granule = 0L
            fun next(): ByteArray? {
                val output = ByteArrayOutputStream()
                var duration = 0L
                while (true) {
                    val chunk = input.chunk("ogg") ?: break
                    output.write(chunk)
                    // Reads the page's 64-bit little-endian granule position; negative values mark
                    // pages without one and add nothing.
                    val granulePosition = ByteBuffer.wrap(chunk, 6, 8)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .long
                    if (granulePosition >= 0) {
                        // A backwards position adds zero instead of shrinking the total; positions
                        // 0, 4800, 9600 give a duration of 9600 after the second page.
                        duration += (granulePosition - granule).coerceAtLeast(0L)
                        granule = granulePosition
                    }
                    // A group closes at 9600 granule units or 65536 bytes, so it can exceed the
                    // byte cap by at most one page.
                    if (duration >= 9600L || output.size() >= MAX_OGG_GROUP) break
                }
                return output.takeIf { it.size() > 0 }?.toByteArray()
            }
        }

    }

    /** Raw PCM export only; no RIFF framing. */
    internal suspend fun decodeForExport(source: File, target: File) = withContext(Dispatchers.IO) {
        decode(source, target)
    }

    private suspend fun decode(source: File, target: File) {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(source.path)
            // Picks the first track whose MIME type starts with audio/; first throws when there is
            // none.
            val track = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            }
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track).also {
                // Asks for 16-bit output; the format-change branch checks the decoder honoured it.
                it.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            }
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(format, null, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Initial values from the track format, replaced when the decoder reports its real
            // output format.
            var resampler = PcmResampler(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            var lastProgress = SystemClock.elapsedRealtime()
            target.outputStream().buffered().use { pcm ->
                while (!outputDone) {
                    coroutineContext.ensureActive()
                    val now = SystemClock.elapsedRealtime()
                    // Give up when the codec makes no progress for 15 s.
                    check(now - lastProgress < 15_000L)
                    if (!inputDone) {
                        val index = decoder.dequeueInputBuffer(10_000)
                        if (index >= 0) {
                            val buffer = decoder.getInputBuffer(index)!!.apply { clear() }
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) {
                                // When the extractor runs out, an empty buffer carries the
                                // end-of-stream flag.
                                decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                            lastProgress = SystemClock.elapsedRealtime()
                        }
                    }
                    when (val index = decoder.dequeueOutputBuffer(info, 10_000)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val decoded = decoder.outputFormat
                            check(!decoded.containsKey(MediaFormat.KEY_PCM_ENCODING) ||
                                decoded.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_16BIT)
                            channels = decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            val rate = decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            check(channels > 0 && rate > 0)
                            resampler = PcmResampler(rate)
                            lastProgress = SystemClock.elapsedRealtime()
                        }
                        in 0..Int.MAX_VALUE -> try {
                            // Codec config and empty buffers are skipped, but they still reach the
                            // end-of-stream check and the release below.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                val buffer = decoder.getOutputBuffer(index)!!
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                buffer.position(info.offset)
                                buffer.limit(info.offset + info.size)
                                // Samples are interleaved, so one frame is channels × 2 bytes and
                                // each buffer must hold whole frames.
                                val frameSize = channels * 2
                                check(info.size % frameSize == 0)
                                while (buffer.remaining() >= frameSize) {
                                    // Averages one frame with truncating integer division: stereo
                                    // samples 1000 and -3 sum to 997, giving 498.
                                    val mixed = (0 until channels).sumOf { buffer.short.toLong() } / channels
                                    // Each sample the resampler emits is written low byte first,
                                    // as 16-bit little-endian.
                                    resampler.accept(mixed.toInt()) { sample ->
                                        pcm.write(sample and 0xff)
                                        pcm.write((sample shr 8) and 0xff)
                                    }
                                }
                            }
                            // The end-of-stream flag can arrive on a buffer that still carries
                            // data, which is written first.
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        } finally {
                            // Released in finally so the codec gets the buffer back even if a
                            // check throws.
                            decoder.releaseOutputBuffer(index, false)
                        }
                        else -> continue
                    }
                    lastProgress = SystemClock.elapsedRealtime()
                }
                // Flushes whatever the resampler still holds after the last decoded frame.
                resampler.finish { sample ->
                    pcm.write(sample and 0xff)
                    pcm.write((sample shr 8) and 0xff)
                }
            }
            // A decode that produced no bytes counts as a failure.
            check(target.length() > 0)
        } finally {
            decoder?.let {
                // stop is attempted quietly because it can throw when the codec never started;
                // release still runs, then the extractor is released.
                runCatching { it.stop() }
                it.release()
            }
            extractor.release()
        }
    }
}
