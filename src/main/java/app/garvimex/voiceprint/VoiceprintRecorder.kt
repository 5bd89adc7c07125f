/*
 * Records a fixed 15-second sample from the microphone on the IO dispatcher, reporting progress in
 * whole elapsed seconds. Whether to resume capture is decided by the status captured before
 * pausing, and resume is skipped if the controller has since reached Stopped or NoPermission.
 * Every exit path, whether success, failure, timeout or cancellation, runs the finally block,
 * which stops and releases the recorder.
 */
package app.garvimex.voiceprint

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.garvimex.audio.OwnRecordingSessions
import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object VoiceprintRecorder {
    // Records a fixed-length 16 kHz mono PCM sample from the microphone, pausing any
    // running capture for the duration and resuming it afterwards.
    private const val SECONDS = 15

    @SuppressLint("MissingPermission")
    suspend fun record(
        controller: CaptureController,
        progress: (elapsedSec: Int) -> Unit,
    ): ShortArray = withContext(Dispatchers.IO) {
        // Only these three states count as active; this flag later also gates the resume in
        // finally.
        val wasListening = controller.status.value.state in setOf(
            CaptureState.Listening,
            CaptureState.Recording,
            CaptureState.MicBusy,
        )
        var recorder: AudioRecord? = null
        try {
            if (wasListening) {
                controller.pause(2)
                delay(500L)
            }

            val min = android.media.AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            require(min > 0)
            val localRecorder = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(min * 2, 16_000 * 2),
            )
            // Assigned before the state check, so finally releases the recorder even when
            // initialization fails.
            recorder = localRecorder
            check(localRecorder.state == AudioRecord.STATE_INITIALIZED)
            // Register this session as one of our own recordings.
            OwnRecordingSessions.add(localRecorder.audioSessionId)
            localRecorder.startRecording()
            // 16,000 × 15 = 240,000 samples.
            val total = 16_000 * SECONDS
            val out = ShortArray(total)
            var read = 0
            // Bound the whole read so a silent or dead mic cannot block forever.
            withTimeout((SECONDS + 5).toLong() * 1000) {
                while (read < total) {
                    ensureActive()
                    // Reads at most 3,200 samples per call and shrinks the last chunk so the total
                    // is never overrun; non-blocking mode returns 0 when no data is ready, and
                    // negative error codes fail the check.
                    val count = localRecorder.read(out, read, minOf(3_200, total - read), AudioRecord.READ_NON_BLOCKING)
                    check(count >= 0)
                    read += count
                    // Runs on every pass, including empty ones; for example, 48,000 samples read
                    // reports 3.
                    progress(read / 16_000)
                    if (count == 0) delay(10)
                }
            }
            out
        } finally {
            runCatching { recorder?.stop() }
            recorder?.release()
            if (wasListening &&
                controller.status.value.state != CaptureState.Stopped &&
                controller.status.value.state != CaptureState.NoPermission
            ) {
                // NonCancellable lets resume run even after cancellation or timeout.
                withContext(NonCancellable) {
                    controller.resume()
                }
            }
        }
    }
}
