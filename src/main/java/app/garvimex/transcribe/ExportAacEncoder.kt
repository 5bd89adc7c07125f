/*
 * Encodes two-byte mono PCM at 16 kHz into 64 kbit/s AAC-LC and muxes it into an MPEG-4 file.
 * append and silence push bytes through feed, which alternates draining output with filling input
 * buffers; drain starts the muxer on the first format change and writes each encoded buffer.
 * finish queues end-of-stream, drains until the codec reports it, then stops the muxer. Every
 * dequeue adds its blocking time to the watchdog, and only an output buffer resets it. close
 * releases codec and muxer and is meant to follow finish or any failure.
 */
package app.garvimex.transcribe

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.SystemClock
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ExportAacEncoder(target: File) : ExportPcmSink {
  private val codec: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
  private var muxer: MediaMuxer? = null
  private var track = -1
  private var started = false
  /**
   * Samples queued so far, which set presentation times; after 8,000 samples the next buffer is
   * stamped 500,000 µs.
   */
  private var samples = 0L
  private val watchdog = ExportCodecWatchdog()
  private val info = MediaCodec.BufferInfo()

  init {
    try {
      muxer = MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      val format =
        MediaFormat.createAudioFormat(
          MediaFormat.MIMETYPE_AUDIO_AAC,
          16_000,
          1
        )
      format.setInteger(
        MediaFormat.KEY_AAC_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC
      )
      format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
    } catch (error: Exception) {
      // configure/start 抛出时释放已拿到的 codec / muxer。
      close()
      throw error
    }
  }

  override suspend fun append(pcm: ByteArray) {
    require(pcm.size % 2 == 0)
    feed(pcm, pcm.size)
  }

  override suspend fun silence() {
    // 16,000 zero bytes are 8,000 samples, half a second at 16 kHz.
    val silence = ByteArray(16_000)
    feed(silence, silence.size)
  }

  private suspend fun feed(bytes: ByteArray, size: Int) {
    var offset = 0
    while (offset < size) {
      alive()
      // Emptying ready output first, without blocking, keeps the codec from stalling on full
      // output queues.
      drain(0)
      val input = measured { codec.dequeueInputBuffer(10_000) }
      if (input >= 0) {
        val buffer = codec.getInputBuffer(input)!!
        buffer.clear()
        // Rounds down to whole samples, so 8,191 free bytes take 8,190.
        val count = (minOf(buffer.remaining(), size - offset) / 2) * 2
        check(count > 0)
        buffer.put(bytes, offset, count)
        codec.queueInputBuffer(
          input,
          0,
          count,
          samples * 1_000_000 / 16_000,
          0
        )
        samples += count / 2
        offset += count
      } else {
        // No input buffer within 10 ms, so wait up to 10 ms for output to free one.
        drain(10_000)
      }
    }
  }

  override suspend fun finish() {
    var input: Int
    while (true) {
      alive()
      input = measured { codec.dequeueInputBuffer(10_000) }
      if (input >= 0) break
      drain(10_000)
    }
    // An empty buffer carrying only the end-of-stream flag, stamped just after the last sample.
    codec.queueInputBuffer(
      input,
      0,
      0,
      samples * 1_000_000 / 16_000,
      MediaCodec.BUFFER_FLAG_END_OF_STREAM
    )
    // drain returns true only on the end-of-stream buffer; alive throws after 30 s without output.
    while (!drain(10_000)) {
      alive()
    }
    check(started) { "音频编码器没有生成音轨" }
    muxer!!.stop()
    started = false
  }

  /** 协程取消点，同时检查编码器是否长时间无输出。 */
  private suspend fun alive() {
    currentCoroutineContext().ensureActive()
    watchdog.checkAlive()
  }

  private fun <T> measured(operation: () -> T): T {
    val start = SystemClock.elapsedRealtime()
    return operation().also {
      watchdog.waited(SystemClock.elapsedRealtime() - start)
    }
  }

  private fun drain(firstTimeout: Long): Boolean {
    var timeout = firstTimeout
    while (true) {
      val output = measured { codec.dequeueOutputBuffer(info, timeout) }
      if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // Only one format change is accepted, since the muxer track is added once.
        check(!started)
        track = muxer!!.addTrack(codec.outputFormat)
        muxer!!.start()
        started = true
        // Later polls in this call do not block.
        timeout = 0
        continue
      }
      if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return false
      if (output < 0) {
        timeout = 0
        continue
      }
      watchdog.output()
      val flags = try {
        // Config and empty buffers are skipped; the muxer takes codec config from the track
        // format.
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
          check(started)
          val buffer = codec.getOutputBuffer(output)!!
          buffer.position(info.offset)
          buffer.limit(info.offset + info.size)
          muxer!!.writeSampleData(track, buffer, info)
        }
        info.flags
      } finally {
        // Released in finally so the buffer returns to the codec even if writing throws.
        codec.releaseOutputBuffer(output, false)
      }
      if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
      timeout = 0
    }
  }

  override fun close() {
    runCatching { codec.stop() }
    runCatching { codec.release() }
    // finish clears started after stopping, so the muxer is not stopped twice.
    if (started) runCatching { muxer?.stop() }
    runCatching { muxer?.release() }
  }
}
