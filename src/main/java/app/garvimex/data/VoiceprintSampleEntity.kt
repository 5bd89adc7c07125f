package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One voiceprint sample: an encoded embedding [vector] taken from a transcript line, an automatic
 * pick or an enrollment recording ([source]). personId 0 is the owner ("我").
 * (segmentId, groupKey) is unique when both are set.
 */
@Entity(tableName = "voiceprint_samples", indices = [Index("segmentId", "groupKey", unique = true)])
data class VoiceprintSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: String,
    val sourceLineId: Long?,
    val segmentId: Long?,
    val groupKey: String?,
    val vector: ByteArray,
    val durationMillis: Long,
    val createdAt: Long,
    val personId: Long = 0,
)
