package app.garvimex.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import kotlinx.coroutines.flow.Flow

class MicAudioSource(
    private val context: Context,
    private val onOpenChanged: (Boolean) -> Unit = {},
) : AudioSource {
    override val id = "mic"
    override val displayName = "手机麦克风"

    override fun events(): Flow<AudioEvent> =
        // Records from the built-in microphone, looked up when recording opens.
        // [onOpenChanged] reports when recording actually starts and stops.
        RoutedRecording(context, {
            // The lookup runs on each open, so it sees the devices present at that moment. A phone
            // without a built-in mic gives null here.
            context.getSystemService(AudioManager::class.java)
                .getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        }, InputKind.Phone, onOpenChanged).events()
}
