package app.garvimex.data

import androidx.room.Entity

/** A speaker group of one segment that the owner said is not them. */
@Entity(tableName = "voiceprint_exclusions", primaryKeys = ["segmentId", "groupKey"])
data class VoiceprintExclusionEntity(
    val segmentId: Long,
    val groupKey: String,
    val createdAt: Long,
)
