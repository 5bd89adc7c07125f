package app.garvimex.voiceprint

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Private PCM sample store under noBackupFilesDir. One WAV per sample (id-named);
 * whole-folder clear also disables the playback fallback.
 */
class SampleAudioStore(private val dir: File?) {
    // Bumped after every change to the stored files.
    private val revision = MutableStateFlow(0L)
    internal val changes = revision.asStateFlow()
    /**
     * Read from disk once at construction; after that only changed() refreshes it, and the marker
     * file is never counted.
     */
    private val size = MutableStateFlow(audioFiles().sumOf(File::length))
    val bytes = size.asStateFlow()

    private fun audioFiles(): List<File> =
        dir?.listFiles()?.filter { it.isFile && it.name != NO_FALLBACK }.orEmpty()

    private fun changed() {
        size.value = audioFiles().sumOf(File::length)
        revision.value++
    }

    private fun path(name: String): File? {
        // Only "local-" plus digits passes, so no separator or dot reaches the path; other names
        // throw IllegalArgumentException.
        require(name.matches(Regex("local-[0-9]+")))
        return dir?.let { File(it, "$name.wav") }
    }

    @Synchronized
    fun file(name: String): File? = path(name)?.takeIf { it.isFile }
    @Synchronized
    fun exists(name: String): Boolean = file(name) != null
    // Fallback is allowed while the no-fallback marker is absent.
    @Synchronized
    fun fallbackAllowed(): Boolean = dir?.resolve(NO_FALLBACK)?.exists() != true

    // Writes one local-* WAV through a temp file and a rename; failures propagate.
    @Synchronized
    fun save(name: String, pcm: ShortArray) {
        val target = path(name) ?: return
        if (pcm.isEmpty()) return
        // path() builds the file directly under dir, so its parent is dir and not null.
        val parent = target.parentFile!!
        if (!parent.isDirectory) check(parent.mkdirs())
        val tmp = File(target.path + ".tmp")
        try {
            tmp.writeWav(pcm)
            check(tmp.renameTo(target))
        } finally {
            // Runs on every outcome; after a successful rename the temp is already gone, so this
            // is a no-op.
            tmp.delete()
            changed()
        }
    }

    // Deletes one sample WAV together with the playback temp.
    @Synchronized
    fun delete(name: String) {
        val target = path(name)
        // A missing file or directory counts as success; only a failed delete throws.
        check(target == null || !target.exists() || target.delete())
        dir?.resolve("playback.tmp.wav")?.let { check(!it.exists() || it.delete()) }
        changed()
    }

    // Writes the shared playback temp WAV; null without a directory, without audio or
    // when the fallback is disabled.
    @Synchronized
    fun temp(pcm: ShortArray): File? {
        if (dir == null || pcm.isEmpty() || !fallbackAllowed()) return null
        if (!dir.isDirectory) check(dir.mkdirs())
        // Every call overwrites the same file, so at most one playback temp exists.
        return dir.resolve("playback.tmp.wav").also { it.writeWav(pcm); changed() }
    }

    // Writes the no-fallback marker first, then deletes all stored audio. A failed marker
    // write propagates before any audio is deleted.
    @Synchronized
    fun clear() {
        if (dir == null) return
        if (!dir.isDirectory && !dir.mkdirs()) check(false)
        // Written before any delete, so fallback is already off if a delete below fails.
        dir.resolve(NO_FALLBACK).writeText("")
        try {
            // The first failed delete throws and leaves the remaining files in place; the marker
            // is kept.
            audioFiles().forEach { check(it.delete()) }
        } finally {
            changed()
        }
    }

    companion object {
        // Marker file; excluded from the audio files and their size by its filename.
        private const val NO_FALLBACK = "no-fallback"

        internal fun afterRestore(context: Context) {
            // Nothing in this class removes the marker, so fallback stays off afterwards.
            SampleAudioStore(directory(context)).clear()
        }

        fun directory(context: Context) = File(context.noBackupFilesDir, "voiceprint-samples")
    }

    private fun File.writeWav(audio: ShortArray) {
        fun short(buffer: ByteBuffer, value: Int) { buffer.putShort(value.toShort()) }
        // 44-byte PCM header: mono, 16,000 Hz, 16-bit, byte rate 32,000, block align 2. E.g.
        // 16,000 samples give 32,000 data bytes and a RIFF size of 32,036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).run {
            put("RIFF".toByteArray()); putInt(36 + audio.size * 2); put("WAVEfmt ".toByteArray())
            putInt(16); short(this, 1); short(this, 1); putInt(16_000); putInt(32_000); short(this, 2); short(this, 16)
            put("data".toByteArray()); putInt(audio.size * 2)
        }
        outputStream().use { out ->
            out.write(header.array())
            val data = ByteBuffer.allocate(8 * 1024).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in audio) {
                // Flushes the 8 KiB buffer when another 2-byte sample would not fit.
                if (data.remaining() < 2) { out.write(data.array(), 0, data.position()); data.clear() }
                data.putShort(sample)
            }
            out.write(data.array(), 0, data.position())
        }
    }
}
