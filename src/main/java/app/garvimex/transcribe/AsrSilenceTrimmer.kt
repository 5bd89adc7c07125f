/*
 * Shrinks eligible silence in 16 kHz PCM audio before recognition, then maps results back to the
 * original timeline. recognize runs prepare on the IO dispatcher. prepare finds a PCM source, asks
 * AsrSilencePlan.analyze which spans to keep, copies those byte ranges into a temporary file and
 * saves a JSON time map in the cache. Prepared owns the trimmed file until block finishes.
 * plan.restore then converts the result, and a null preparation falls back to the untrimmed audio.
 */
package app.garvimex.transcribe

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Compacts eligible silence for all backends and maps back to original timeline. */
class AsrSilenceTrimmer(
    private val cacheDir: File,
    private val decode: suspend (File, File) -> Unit,
) {
    /**
     * Passes the original duration to restore so the returned timestamps refer to the untrimmed
     * audio.
     */
    suspend fun recognize(
        audio: AsrAudio,
        block: suspend (AsrAudio) -> AsrResult,
    ): AsrResult {
        // A null from prepare (no change, or any non-cancellation failure) means block sees the
        // unmodified audio.
        val prepared =
            measureAsr(AsrPart.Prepare) {
                prepare(audio)
            } ?: return block(audio)
        // use closes Prepared even if block or restore throws, which deletes the trimmed file.
        return prepared.use {
            prepared.plan.restore(block(prepared.audio), audio.durationMillis)
        }
    }

    private suspend fun prepare(audio: AsrAudio): Prepared? =
        withContext(Dispatchers.IO) {
            // temporary becomes the trimmed output handed to Prepared, while sharedModel is a
            // decode scratch file that finally deletes on every path.
            var temporary: File? = null
            var sharedModel: File? = null
            try {
                // The source is pcmFile if it is an existing regular file, otherwise audio.file
                // when its format is "pcm", otherwise a freshly decoded temporary PCM file.
                val source =
                    audio.pcmFile
                        ?.takeIf { it.isFile }
                        ?: run {
                            if (audio.format == "pcm") {
                                audio.file
                            } else {
                                File.createTempFile("asr-shared-trim-source-", ".pcm", cacheDir).also {
                                    sharedModel = it
                                    decode(audio.file, it)
                                }
                            }
                        }
                val plan = AsrSilencePlan.analyze(source)
                if (!plan.changed) return@withContext null
                temporary = File.createTempFile("asr-shared-trim-", ".pcm", cacheDir)
                temporary.outputStream().buffered().use { output ->
                    RandomAccessFile(source, "r").use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        for (span in plan.spans) {
                            // Span bounds are sample indexes at two bytes per sample, so sample
                            // 16_000 starts at byte 32_000.
                            input.seek(span.originalStart * 2L)
                            var remaining = (span.originalEnd - span.originalStart) * 2L
                            while (remaining > 0) {
                                // The copy proceeds in chunks no larger than the buffer, and
                                // readFully throws if the source ends early, which lands in the
                                // fallback catch.
                                val read = minOf(buffer.size.toLong(), remaining).toInt()
                                input.readFully(buffer, 0, read)
                                output.write(buffer, 0, read)
                                remaining -= read
                            }
                        }
                    }
                }
                // A failure while saving also reaches the catch, which deletes the trimmed file
                // and returns null.
                saveMap(audio, plan)
                val trimmed = temporary
                // For example, 48_000 trimmed samples give 3_000 ms, and integer division drops
                // any partial millisecond.
                Prepared(
                    audio.copy(
                        file = trimmed,
                        format = "pcm",
                        // 16 samples per millisecond at 16 kHz
                        durationMillis = plan.trimmedSamples / 16L,
                    ),
                    plan,
                )
            } catch (cancelled: CancellationException) {
                temporary?.delete()
                throw cancelled
            } catch (_: Exception) {
                temporary?.delete()
                null
            } finally {
                sharedModel?.delete()
            }
        }

    /**
     * The key hashes path, length and modification time, so an edited file gets a new map, and the
     * JSON is written to a temporary file first, then renamed.
     */
    private fun saveMap(audio: AsrAudio, plan: AsrSilencePlan) {
        val cacheKey =
            MessageDigest.getInstance("SHA-256")
                .digest("${audio.file.absolutePath}:${audio.file.length()}:${audio.file.lastModified()}".toByteArray())
                .joinToString("") { "%02x".format(it) }
        val directory = File(cacheDir, "asr-time-maps").apply { mkdirs() }
        val target = File(directory, "$cacheKey.json")
        val temporary = File.createTempFile("map-", ".tmp", directory)
        try {
            temporary.writeText(
                JSONObject()
                    .put("version", 1)
                    .put("sampleRate", 16_000)
                    .put("originalSamples", plan.originalSamples)
                    .put("trimmedSamples", plan.trimmedSamples)
                    .put(
                        "spans",
                        JSONArray(
                            plan.spans.map {
                                JSONObject()
                                    .put("originalStart", it.originalStart)
                                    .put("originalEnd", it.originalEnd)
                                    .put("trimmedStart", it.trimmedStart)
                            },
                        ),
                    ).toString(),
            )
            // A failed rename throws, and the finally delete is a no-op once the rename has
            // succeeded.
            check(temporary.renameTo(target))
        } finally {
            temporary.delete()
        }
        // Keeps only the 64 most recently modified maps, and does nothing when listFiles returns
        // null.
        directory
            .listFiles()
            ?.filter { it.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(64)
            ?.forEach { it.delete() }
    }

    private class Prepared(
        val audio: AsrAudio,
        val plan: AsrSilencePlan,
    ) : AutoCloseable {
        override fun close() {
            audio.file.delete()
        }
    }
}
