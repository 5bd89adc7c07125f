package app.garvimex.data

import androidx.room.Entity

// v2：按日 × 用途分桶
@Entity(tableName = "llm_usage_v2", primaryKeys = ["day", "purpose"])
data class LlmUsageV2Entity(
    val day: String,
    val purpose: String,
    val promptTokens: Long,
    val completionTokens: Long,
    val calls: Int
)
