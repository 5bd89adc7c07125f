/*
 * Room row in llm_usage, keyed by day, holding token counts and a call count.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "llm_usage")
data class LlmUsageEntity(
    @PrimaryKey val day: String,
    val promptTokens: Long,
    val completionTokens: Long,
    val calls: Int
)
