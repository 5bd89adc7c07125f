/*
 * Room row storing one encoded vector per kind, referenced id and model, along with its dimension
 * and update time.
 */
package app.garvimex.search

import androidx.room.Entity

@Entity(tableName = "embeddings", primaryKeys = ["kind", "refId", "model"])
data class EmbeddingEntity(
    val kind: String, val refId: Long, val model: String,
    val dim: Int, val vector: ByteArray, val updatedAt: Long,
)
