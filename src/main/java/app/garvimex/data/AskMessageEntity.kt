/*
 * Stores one conversation message as a Room row, with its sources kept as a JSON string and an
 * optional error.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on conversationId keeps per-conversation lookups from scanning the whole table.
 */
@Entity(indices = [Index("conversationId")])
data class AskMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: Long,
    val role: String,
    val text: String,
    val sourcesJson: String,
    val at: Long,
    val error: String?,
    // Optionale, als JSON serialisierte Aktion dieser Nachricht.
    val actionJson: String? = null,
)
