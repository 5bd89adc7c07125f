/*
 * Holds one stored event record as plain values: its time span, text, JSON-encoded points and
 * people, status flags, and optional edit and source details.
 */
package app.garvimex.data

/**
 * Only id, deleted, starred and the later nullable fields have defaults, so callers must pass the
 * times, texts, JSON strings, important, createdAt, model, and place, emotion and intensity, even
 * when those are null.
 */
data class MemoryEventEntity(
    val id: Long = 0,
    val startAt: Long,
    val endAt: Long,
    val scene: String,
    val title: String,
    val summary: String,
    val pointsJson: String,
    val peopleJson: String,
    val place: String?,
    val emotion: String?,
    val intensity: Int?,
    val important: Boolean,
    val deleted: Boolean = false,
    val createdAt: Long,
    val model: String,
    val starred: Boolean = false,
    val starredAt: Long? = null,
    val editedAt: Long? = null,
    val originalTitle: String? = null,
    val originalSummary: String? = null,
    val originalPointsJson: String? = null,
    val sourceKind: String? = null,
    val sourcePath: String? = null,
)
