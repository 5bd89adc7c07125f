/*
 * Keeps voiceprint features per segment, in a map when directory is null or otherwise as one
 * binary file per key in that directory. key hashes the segment and its lines into a name, and
 * windowKey extends that name per window. write stores a Feature through AtomicFile, read returns
 * it or null, and remove and clear drop entries from both stores.
 */
package app.garvimex.voiceprint

import android.util.AtomicFile

import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class VoiceprintFeatureCache internal constructor(
    private val directory: File?,
) {
    private val memory = linkedMapOf<String, Feature>()

    data class Feature(
        val vector: FloatArray?,
        val durationMillis: Long,
    )

    fun key(
        segment: SegmentEntity,
        lines: List<TranscriptLineEntity>,
    ): String {
        // Lines are appended in list order, so the same lines in another order give a different
        // key.
        val input =
            buildString {
                append("campplus-v1|")
                append(segment.id).append('|').append(segment.path)
                append('|').append(segment.startAt).append('|').append(segment.endAt)
                lines.forEach { line ->
                    append('|').append(line.id)
                        .append(':').append(line.startAt)
                        .append(':').append(line.endAt)
                        .append(':').append(VoiceprintAudio.groupKey(line))
                }
            }
        // The 32 digest bytes become 64 lowercase hex characters, which also serve as the file
        // name.
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Example: a window from 10 to 20 gives "w2-<64 hex>-10-20", and the prefix keeps it apart
     * from plain keys.
     */
    fun windowKey(
        segment: SegmentEntity,
        lines: List<TranscriptLineEntity>,
        window: WindowedVoiceprint.Window,
    ): String = "w2-${key(segment, lines)}-${window.start}-${window.end}"

    fun read(key: String): Feature? {
        val directory = directory ?: return memory[key]
        // A missing file, a wrong version, a negative duration or extra trailing bytes all make
        // read return null rather than throw.
        return try {
            AtomicFile(File(directory, key)).openRead().use { stream ->
                DataInputStream(stream).use { input ->
                    require(input.readInt() == 1)
                    val duration = input.readLong()
                    require(duration >= 0L)
                    val vector =
                        if (input.readBoolean()) {
                            FloatArray(192) { input.readFloat() }
                        } else {
                            null
                        }
                    // Used as a check: unit throws for a non-finite or near-zero vector, and the
                    // catch below turns that into null.
                    vector?.let(VoiceprintMath::unit)
                    require(input.read() == -1)
                    Feature(vector, duration)
                }
            }
        } catch (failure: IOException) {
            null
        } catch (failure: IllegalArgumentException) {
            null
        }
    }

    fun write(
        key: String,
        feature: Feature,
    ) {
        val directory = directory
        if (directory == null) {
            memory[key] = feature
            return
        }
        check(directory.isDirectory || directory.mkdirs())
        val file = AtomicFile(File(directory, key))
        val stream = file.startWrite()
        try {
            val output = DataOutputStream(stream)
            output.writeInt(1)
            output.writeLong(feature.durationMillis)
            output.writeBoolean(feature.vector != null)
            feature.vector?.forEach(output::writeFloat)
            output.flush()
            file.finishWrite(stream)
        } catch (failure: Exception) {
            file.failWrite(stream)
            throw failure
        }
    }

    fun remove(key: String) {
        memory.remove(key)
        // Deletes the key file and its .bak and .new siblings; check throws only if one still
        // exists after delete.
        directory?.let { root ->
            listOf("", ".bak", ".new").forEach { suffix ->
                File(root, key + suffix).let { file ->
                    check(file.delete() || !file.exists())
                }
            }
        }
    }

    fun clear() {
        memory.clear()
        // listFiles returns null for a missing directory, so clear then only empties the map.
        directory?.listFiles()?.forEach { file ->
            check(file.delete() || !file.exists())
        }
    }
}
