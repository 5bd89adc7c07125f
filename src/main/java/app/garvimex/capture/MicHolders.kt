package app.garvimex.capture

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import app.garvimex.audio.OwnRecordingSessions

/**
 * The other recordings that hold the microphone right now, told apart from ours by session id.
 * Android does not name the apps behind them, so each is described by what it records for.
 */
internal class MicHolders(private val context: Context) {
    /** One label per foreign recording, in the platform's order, repeats kept. */
    fun current(): List<String> =
        context.getSystemService(AudioManager::class.java).activeRecordingConfigurations
            .filterNot { OwnRecordingSessions.contains(it.clientAudioSessionId) }
            .map { label(it.clientAudioSource) }

    /** A line naming the holders, or null when no other recording is seen. */
    fun describe(): String? = current().distinct().takeIf { it.isNotEmpty() }
        ?.joinToString("、", prefix = "正在占用：")

    companion object {
        fun label(source: Int): String = when (source) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "语音通话"
            MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.VOICE_UPLINK,
            MediaRecorder.AudioSource.VOICE_DOWNLINK -> "通话录音"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "语音识别"
            MediaRecorder.AudioSource.CAMCORDER -> "录像"
            MediaRecorder.AudioSource.REMOTE_SUBMIX -> "内录"
            else -> "录音"
        }
    }
}
