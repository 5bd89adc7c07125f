package app.garvimex.recordings

import app.garvimex.push.AndroidPushChannels
import app.garvimex.push.AudioPush
import app.garvimex.push.AudioPushStatus
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Uploads the recordings of each channel whose subscription asks for audio to that channel's
 * WebDAV folder, with one upload state file per channel under [directory].
 */
class RecordingAudioPush(
    private val channels: AndroidPushChannels,
    private val directory: File,
    /** The recordings with their lines and exclusion state. */
    private val rows: suspend () -> List<RecordingSource>,
    private val remote: (Map<String, String>) -> RecordingRemote = { RecordingDav(it) },
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val gate = Mutex()
    private val changes = MutableStateFlow(0)

    private fun state(id: Long) = RecordingUploadState(File(directory, "$id.json"))

    fun status(id: Long): Flow<AudioPushStatus> = changes.map {
        val channel = channels.channels.value.firstOrNull { it.id == id }
        if (channel == null || channel.subscription.audio == AudioPush.Off) AudioPushStatus(0, 0, 0L, null, null, null)
        else state(id).status(rows(), channel.subscription, now())
    }.flowOn(Dispatchers.IO)

    /** Uploads what channel [id] still lacks; true when it failed and should be tried again. */
    suspend fun run(id: Long): Boolean = gate.withLock {
        try {
            val (channel, values) = channels.resolveAudio(id) ?: return false
            if (!channel.enabled || channel.subscription.audio == AudioPush.Off) return false
            val uploaded = RecordingUploader(state(id), remote(values)).run(rows(), channel.subscription, now())
            if (uploaded > 0) channels.recordAudio(channel, uploaded)
            false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The uploader stored the reason for the status line.
            true
        } finally {
            refresh()
        }
    }

    /** Reads every channel's upload status again. */
    fun refresh() {
        changes.value++
    }
}
