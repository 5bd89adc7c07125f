/*
 * Encodes a file of 16 kHz mono 16-bit PCM into compressed audio, trying Ogg Opus first and M4A
 * AAC second. encode tries each format in turn and skips Ogg when OggGuard.oggAllowed() is false.
 * For each attempt, encodeOne writes into a ".part" file, which is renamed to the final name only
 * if it is non-empty. encodeOne pushes the PCM through a MediaCodec encoder into a MediaMuxer in
 * one loop: it fills input buffers until none are free, then drains output. The muxer starts on
 * the format-change event and stops after end of stream.
 */
package app.garvimex.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteOrder

object SegmentEncoder {
    /**
     * 优先 Ogg Opus, OggGuard 不放行时只编 M4A.
     * 第二次失败时抛出并附带上一次的异常.
     */
    fun encode(pcm: File, base: File): File {
        var lastError: Exception? = null
        val attempts = listOf(
            Triple("audio/opus", "ogg", MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG),
            Triple("audio/mp4a-latm", "m4a", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4),
        )
        for ((mime, ext, fmt) in attempts) {
            // When Ogg is skipped, only the M4A attempt runs, and its failure reaches the
            // IllegalStateException below instead of being rethrown.
            if (fmt == MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG && !OggGuard.oggAllowed()) continue
            val out = File("${base.path}.$ext")
            val part = File("${out.path}.part")
            try {
                if (fmt == MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG) {
                    OggGuard.writing { encodeOne(pcm, part, mime, fmt) }
                } else {
                    encodeOne(pcm, part, mime, fmt)
                }
                // The output name appears only after a non-empty .part file has been renamed
                // successfully.
                check(part.length() > 0 && part.renameTo(out)) { "编码文件落盘失败" }
                return out
            } catch (e: Exception) {
                part.delete()
                // The first failure is stored and the loop moves on to the next format; a second
                // failure is rethrown with the first attached as suppressed.
                lastError?.let {
                    e.addSuppressed(it)
                    throw e
                }
                lastError = e
            }
        }
        throw IllegalStateException("无可用编码器", lastError)
    }

    private fun encodeOne(pcm: File, out: File, mime: String, fmt: Int) {
        val codec = MediaCodec.createEncoderByType(mime)
        var muxer: MediaMuxer? = null
        // muxer.stop() 成功后清掉, 失败路径据此补停 muxer
        var muxerStarted = false
        try {
            codec.configure(
                MediaFormat.createAudioFormat(mime, 16000, 1).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, 24_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
                    if (mime == MediaFormat.MIMETYPE_AUDIO_AAC) {
                        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    }
                },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            codec.start()
            muxer = MediaMuxer(out.path, fmt)
            var track = -1
            val info = MediaCodec.BufferInfo()
            var inputFrames = 0L
            var outputEos = false
            var lastProgress = SystemClock.elapsedRealtime()
            fun markProgress() { lastProgress = SystemClock.elapsedRealtime() }
            // Converts frames queued so far into microseconds, e.g. 24000 frames give 1_000_000 *
            // 24000 / 16000 = 1_500_000.
            fun nextPts() = 1_000_000L * inputFrames / 16000
            fun drainOutput(wait: Long) {
                var timeout = wait
                // Only the first dequeue waits; after any result the timeout drops to 0, so the
                // loop returns as soon as nothing is ready.
                while (!outputEos) {
                    val idx = codec.dequeueOutputBuffer(info, timeout)
                    if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) return
                    when {
                        idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The track is added and the muxer started once, from the encoder's
                            // output format, before any sample is written.
                            check(!muxerStarted)
                            track = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                            muxerStarted = true
                        }
                        idx >= 0 -> {
                            try {
                                // Empty buffers and codec config data are not written, but their
                                // end-of-stream flag is still read.
                                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                    check(muxerStarted)
                                    codec.getOutputBuffer(idx)!!.run {
                                        position(info.offset)
                                        limit(info.offset + info.size)
                                        muxer.writeSampleData(track, this, info)
                                    }
                                }
                                outputEos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            } finally {
                                codec.releaseOutputBuffer(idx, false)
                            }
                        }
                    }
                    markProgress()
                    timeout = 0
                }
            }
            BufferedInputStream(FileInputStream(pcm)).use { input ->
                val buf = ByteArray(8192)
                var inputEos = false
                while (!outputEos) {
                    // Fails the attempt if neither input nor output has advanced for 15 seconds.
                    check(SystemClock.elapsedRealtime() - lastProgress < 15_000) { "编码器无进展" }
                    var progressed = false
                    while (!inputEos) {
                        val idx = codec.dequeueInputBuffer(0)
                        if (idx < 0) break
                        codec.getInputBuffer(idx)!!.run {
                            clear()
                            // PCM 样本为小端 16 位
                            order(ByteOrder.LITTLE_ENDIAN)
                            // Requests at most 8192 bytes or the buffer's free space, rounded down
                            // to an even count, e.g. 8191 becomes 8190, so the request does not
                            // split a 16-bit sample.
                            val read = input.read(buf, 0, buf.size.coerceAtMost(remaining()) and 1.inv())
                            if (read < 0) {
                                codec.queueInputBuffer(idx, 0, 0, nextPts(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEos = true
                            } else {
                                put(buf, 0, read)
                                codec.queueInputBuffer(idx, 0, read, nextPts(), 0)
                                inputFrames += read / 2
                            }
                            progressed = true
                            markProgress()
                        }
                    }
                    // Output is polled without waiting when input was queued; otherwise it waits
                    // up to 10_000 microseconds so the loop does not spin.
                    drainOutput(if (progressed) 0 else 10_000L)
                }
            }
            check(muxerStarted) { "编码器未输出格式" }
            muxer.stop()
            // Cleared so that the finally block does not stop the muxer a second time.
            muxerStarted = false
        } finally {
            runCatching { codec.stop() }
            codec.release()
            if (muxerStarted) runCatching { muxer?.stop() }
            muxer?.release()
        }
    }
}
