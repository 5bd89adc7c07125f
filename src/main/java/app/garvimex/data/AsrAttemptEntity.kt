package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Ein einzelner ASR-Versuch. */
@Entity(indices = [Index("at")])
data class AsrAttemptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val segmentId: Long?,
    val at: Long,
    val result: String,
    val errorType: String?,
    val elapsedMillis: Long,
    val sentMillis: Long,
    val logId: String?,
)
