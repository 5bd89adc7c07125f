package app.garvimex.audio

import android.content.Context
import android.media.AudioDeviceInfo

import kotlinx.coroutines.flow.Flow

/**
 * An external input device as an [AudioSource]. Each call to [events] records from [port]
 * through a new [RoutedRecording].
 */
public class ExternalAudioSource(
    private val context: Context,
    private val device: InputDevice,
    private val port: AudioDeviceInfo,
    private val onOpenChanged: (Boolean) -> Unit = {},
) : AudioSource {

    // Identity follows the input device's key, not the port's id.
    override val id: String = device.key
    override val displayName: String = device.name

    // Each collection opens a new recording, always on the port given at construction.
    override fun events(): Flow<AudioEvent> =
        RoutedRecording(context, { port }, device.kind, onOpenChanged).events()
}
