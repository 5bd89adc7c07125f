package app.garvimex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One Ask conversation; its messages cascade away with it. id 0 is auto-assigned. */
@Entity(tableName = "ask_conversations")
data class AskConversationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val createdAt: Long,
    val title: String,
)
