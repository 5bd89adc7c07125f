package app.garvimex.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.AudioRouting
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Watches an open [AudioRecord] for platform-side control: its routing and
 * whether someone silenced us. One recording callback for this object's
 * lifetime; the routing listener follows the record attached to it.
 */
internal class MicSignals(private val manager: AudioManager) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private var record: AudioRecord? = null
    @Volatile var routed: AudioDeviceInfo? = null
        private set
    // Kept fresh by the recording callback and confirmed by [refresh].
    @Volatile var silenced: Boolean = false
        private set

    private val recordings = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            // Configs for other clients are ignored. Before a record is attached there is no
            // session to match, so the callback changes nothing.
            val id = record?.audioSessionId ?: return
            configs.firstOrNull { it.clientAudioSessionId == id }?.let { silenced = it.isClientSilenced }
        }
    }
    private val routing = AudioRouting.OnRoutingChangedListener { routed = it.routedDevice }
    private var checkedAt = 0L

    init {
        manager.registerAudioRecordingCallback(recordings, handler)
    }

    fun attach(opened: AudioRecord) {
        record = opened
        opened.addOnRoutingChangedListener(routing, handler)
        // Zeroing the timestamp makes the refresh below query the new record at once instead of
        // waiting out the two-second window.
        checkedAt = 0L
        refresh()
    }

    // Re-queries the silence flag and routed device at most every two seconds,
    // so a lost callback can't leave a stale state.
    fun refresh() {
        val opened = record ?: return
        val now = SystemClock.elapsedRealtime()
        if (now - checkedAt < 2_000) return
        checkedAt = now
        // A record with no active configuration counts as not silenced.
        silenced = opened.activeRecordingConfiguration?.isClientSilenced == true
        routed = opened.routedDevice
    }

    override fun close() {
        manager.unregisterAudioRecordingCallback(recordings)
        record?.removeOnRoutingChangedListener(routing)
    }
}
