package app.garvimex.importer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

/** Decodes the first audio track of an imported file to interleaved 16-bit PCM, chunk by chunk. */
class ImportDecoder {

    /**
     * Calls [onFormat] with the track's format before the first chunk (and again with the output
     * format if the decoder changes it), then [onSamples] with each interleaved chunk and its
     * channel count.
     * With [limitMillis] only that much of the start of the file is decoded.
     */
    @Throws(ImportFailure::class, IOException::class)
    suspend fun decode(
        file: File,
        limitMillis: Long? = null,
        onSamples: suspend (samples: ShortArray, channels: Int) -> Unit,
        onFormat: (MediaFormat) -> Unit,
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.path)
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw ImportFailure("这个文件里没找到声音")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            onFormat(format)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        // The end of the file, or of the requested span, ends the input.
                        if (size < 0 || (limitMillis != null && extractor.sampleTime > limitMillis * 1_000)) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val out = decoder.dequeueOutputBuffer(info, 10_000)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val changed = decoder.outputFormat
                    channels = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    onFormat(changed)
                } else if (out >= 0) {
                    val buffer = decoder.getOutputBuffer(out)!!
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val samples = ShortArray(info.size / 2)
                    buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                    decoder.releaseOutputBuffer(out, false)
                    if (samples.isNotEmpty()) onSamples(samples, channels)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } catch (failure: ImportFailure) {
            throw failure
        } catch (failure: IOException) {
            throw failure
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: IllegalStateException) {
            throw ImportFailure("暂不支持这种格式")
        } catch (failure: IllegalArgumentException) {
            throw ImportFailure("暂不支持这种格式")
        } finally {
            runCatching { codec?.stop() }
            codec?.release()
            extractor.release()
        }
    }
}
