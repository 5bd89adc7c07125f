/*
 * Merges near-duplicate ideas for one model inside a single transaction. It loads embedded,
 * unedited, unmerged ideas in creation order and normalizes their vectors. Each idea is then
 * folded into the closest earlier kept idea when cosine similarity reaches THRESHOLD.
 */
package app.garvimex.search

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import app.garvimex.data.CaptureDatabase

class IdeaMerger(private val db: CaptureDatabase) {
    suspend fun merge(model: String) = db.withTransaction {
        // Rows whose blob fails to decode or normalize are skipped without error.
        val ideas = db.query(SimpleSQLiteQuery(
            "SELECT i.id,v.vector,v.dim FROM memory_items i\n" +
                "            JOIN memory_events e ON e.id=i.eventId\n" +
                "            JOIN embeddings v ON v.kind='item' AND v.refId=i.id AND v.model=?\n" +
                "            WHERE i.deleted=0 AND e.deleted=0 AND i.category='灵感' AND i.mergedInto IS NULL AND i.noMerge=0 AND i.editedAt IS NULL\n" +
                "            ORDER BY i.createdAt,i.id",
            arrayOf(model))
        ).use { cursor -> buildList { while (cursor.moveToNext()) runCatching { Vectors.normalize(Vectors.decode(cursor.getBlob(1), cursor.getInt(2))) }.getOrNull()?.let { add(Idea(cursor.getLong(0), it)) } } }
        val keptIdeas = mutableListOf<Idea>()
        // Each idea is merged into the most similar already kept idea, or kept itself
        ideas.forEach { idea ->
            val (kept, score) = keptIdeas.map { it to Vectors.cosine(idea.v, it.v) }.maxByOrNull { it.second }
                ?: (null to 0.0)
            // Ideas are compared only with kept ideas, never with merged ones. With best scores of
            // 0.91, the idea merges into that kept idea; with 0.87, it is kept as a new target.
            if (kept != null && score >= THRESHOLD) db.memory().mergeInto(idea.id, kept.id) else keptIdeas += idea
        }
    }
    private data class Idea(val id: Long, val v: FloatArray)
    companion object {
        const val THRESHOLD = .88
    }
}
