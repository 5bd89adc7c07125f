/*
 * Rewrites the speaker tags on an import's transcript lines, either by audio channel or, for
 * "Call" records, by grouping voiceprint embeddings into two speakers. prepare reads lines and
 * segments through the imports DAO and does all computing outside a transaction. It then writes
 * inside a transaction, and only when the stored record still has the revision it was given. A
 * null result means the lines were written or left as they were. A string result is a message
 * saying why the original speaker split was kept.
 */
package app.garvimex.importer

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.voiceprint.SpeakerEmbedding
import app.garvimex.voiceprint.VoiceprintAudio
import app.garvimex.voiceprint.VoiceprintMath
import app.garvimex.voiceprint.WindowedVoiceprint
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The slicing in prepare assumes pcmFor yields 16 samples per millisecond of segment time.
 */
class ImportSpeakers(
    private val db: CaptureDatabase,
    private val pcmFor: suspend (File) -> ShortArray,
    private val embeddingFor: () -> SpeakerEmbedding
) {
    suspend fun prepare(record: ImportRecordRow): String? {
        val dao = db.imports()
        val lines = dao.lines(record.id)
        if (record.byChannel) {
            // Each line is tagged with its segment's channel, so the naming below tells the sides apart.
            val channels = dao.segments(record.id).associate { it.id to it.importChannel }
            db.withTransaction {
                // If the record is gone or its revision changed since it was passed in, nothing is
                // written and null is still returned.
                val latest = dao.get(record.id) ?: return@withTransaction
                if (latest.revision != record.revision) return@withTransaction
                ImportSpeakerGroups.channelNames(lines.map { it.copy(speakerTag = "channel:${channels[it.segmentId]}") }).forEach { line ->
                    dao.line(line)
                }
            }
            return null
        }
        // Records that are not channel-split and not of kind "Call", or that have no lines, return
        // null with their tags unchanged.
        if (record.kind != "Call" || lines.isEmpty()) return null
        // The key pairs segment id with group key, so the same key in two segments forms two
        // separate groups.
        val groups = lines.groupBy { it.segmentId to VoiceprintAudio.groupKey(it) }.values.toList()
        var engine: SpeakerEmbedding? = null
        return try {
            val representatives = mutableMapOf<Pair<Long, String>, FloatArray>()
            for (segment in dao.segments(record.id)) {
                val segmentGroups = groups.filter { it.first().segmentId == segment.id }
                if (segmentGroups.isEmpty()) continue
                val pcm = pcmFor(File(segment.path))
                for (group in segmentGroups) {
                    val vectors = buildList {
                        WindowedVoiceprint.windows(segment.startAt, segment.endAt, group).take(3)
                            .forEach { window ->
                                // 16 samples per millisecond
                                val start = (window.start - segment.startAt).times(16)
                                    .coerceIn(0L, pcm.size.toLong()).toInt()
                                val end = (window.end - segment.startAt).times(16)
                                    .coerceIn(start.toLong(), pcm.size.toLong()).toInt()
                                val samples = VoiceprintAudio.trimSilence(pcm.copyOfRange(start, end))
                                // 24000 samples, which is 1.5 seconds at 16 per millisecond,
                                // measured after silence is trimmed.
                                if (samples.size >= 16_000 * 3 / 2) {
                                    add((engine ?: embeddingFor().also { engine = it }).compute(samples))
                                }
                            }
                    }
                    // A single group with no usable window stops the whole merge before any write;
                    // finally still closes the engine.
                    if (vectors.isEmpty()) return EVIDENCE
                    representatives[segment.id to VoiceprintAudio.groupKey(group.first())] =
                        VoiceprintMath.representative(vectors)
                }
            }
            // Representatives are passed in group order, so assignment[index] refers back to
            // groups[index].
            val assignment = ImportSpeakerGroups.two(groups.map {
                representatives.getValue(it.first().segmentId to VoiceprintAudio.groupKey(it.first()))
            })
            db.withTransaction {
                val latest = dao.get(record.id) ?: return@withTransaction
                if (latest.revision != record.revision) return@withTransaction
                groups.forEachIndexed { index, group ->
                    group.forEach { dao.line(it.copy(speakerTag = "call:${assignment[index]}")) }
                }
            }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            UNAVAILABLE
        } finally {
            (engine as? AutoCloseable)?.close()
        }
    }

    companion object {
        private const val EVIDENCE = "部分说话人有效人声不足，已保留原分人结果，未强行合并为两人"
        private const val UNAVAILABLE = "声纹合并暂不可用，已保留原分人结果，未强行合并为两人"
    }
}
