/*
 * Opens the device microphone for 16 kHz mono 16-bit PCM and registers its session with
 * OwnRecordingSessions. It then serves non-blocking reads until close stops and releases it. open
 * must come before read, and close does nothing once the recorder is gone.
 */
package app.garvimex.digest

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import app.garvimex.audio.OwnRecordingSessions

@SuppressLint("MissingPermission")
internal class AndroidTodoMicrophone : TodoMicrophone {
    private var recorder: AudioRecord? = null

    override fun open() {
        val minimum = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        check(minimum > 0)
        val opened = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum * 2, 32000),
        )
        // The recorder is stored before the checks, so close can still release one whose setup
        // then fails.
        recorder = opened
        check(opened.state == AudioRecord.STATE_INITIALIZED)
        OwnRecordingSessions.add(opened.audioSessionId)
        opened.startRecording()
        check(opened.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        val active = opened.activeRecordingConfiguration
        check(active == null || !active.isClientSilenced)
    }

    override fun read(target: ShortArray, offset: Int, count: Int): Int =
        recorder!!.read(target, offset, count, AudioRecord.READ_NON_BLOCKING)

    override fun close() {
        val opened = recorder ?: return
        recorder = null
        runCatching { opened.stop() }
        opened.release()
    }
}
