package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A person of the voiceprint library. Names are unique; id 0 is auto-assigned. */
@Entity(tableName = "voiceprint_people", indices = [Index("name", unique = true)])
data class VoiceprintPersonEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long,
)
