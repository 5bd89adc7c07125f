package app.garvimex.transcribe

import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Decoded PCM files in the cache directory, keyed by the absolute path of their source.
 */
class SharedPcmFiles(
    private val cacheDir: File,
    private val decode: suspend (source: File, target: File) -> Unit,
) {
    private val files = ConcurrentHashMap<String, File>()

    /**
     * A mapped file that was deleted from disk counts as absent, so prepare decodes it again.
     */
    fun find(source: File): File? = files[source.absolutePath]?.takeIf(File::isFile)

    /** Decodes the source once into a cached file, then reads the samples from that file. */
    suspend fun prepare(source: File): ShortArray {
        val pcm = find(source) ?: run {
            val file = File.createTempFile("asr-shared-", ".pcm", cacheDir)
            try {
                decode(source, file)
                // The file is registered only after decode returns, so a failed or cancelled
                // decode never leaves a partial file in the map.
                files[source.absolutePath] = file
            } catch (throwable: Throwable) {
                // The temp file is removed and the same error is rethrown.
                file.delete()
                throw throwable
            }
            file
        }
        return readPcm16(pcm)
    }

    /** Reads the cached file for the source if there is one, otherwise asks [fallback]. */
    suspend fun read(source: File, fallback: suspend (File) -> ShortArray): ShortArray =
        find(source)?.let(::readPcm16) ?: fallback(source)

    fun release(source: File) {
        files.remove(source.absolutePath)?.delete()
    }

    fun clear() {
        // Keys are copied first because release removes entries from the map.
        files.keys.toList().forEach { release(File(it)) }
    }
}

fun readPcm16(file: File): ShortArray {
    // Rejects empty files, odd byte counts and sample counts too large for one array.
    require(file.length() > 0 && file.length() % Short.SIZE_BYTES == 0L && file.length() / 2L <= Int.MAX_VALUE)
    val out = ShortArray((file.length() / 2L).toInt())
    DataInputStream(file.inputStream().buffered()).use { input ->
        val buffer = ByteArray(8192)
        var offset = 0
        while (offset < out.size) {
            // At most 4096 samples per pass, so 10,000 samples are read as 4096, 4096 and 1808.
            val count = minOf(buffer.size / 2, out.size - offset)
            input.readFully(buffer, 0, count * 2)
            // Samples are 16-bit little-endian.
            ByteBuffer.wrap(buffer, 0, count * 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(out, offset, count)
            offset += count
        }
    }
    return out
}
