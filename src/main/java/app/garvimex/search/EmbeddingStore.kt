/*
 * Finds events and items that have no vector for a given model and saves normalized vectors for
 * them. Both steps use the same document query, so reads and writes agree on the document text.
 */
package app.garvimex.search

import androidx.sqlite.db.SimpleSQLiteQuery
import app.garvimex.data.CaptureDatabase

class EmbeddingStore(private val db: CaptureDatabase) {
    data class Document(val kind: String, val id: Long, val text: String)
    // All live events and items as (kind, id, text) rows to embed
    private val documents = """SELECT 'event' AS kind,id,title||char(10)||summary||char(10)||pointsJson AS text
        FROM memory_events WHERE deleted=0 UNION ALL
        SELECT 'item',i.id,i.category||char(10)||i.content FROM memory_items i LEFT JOIN memory_events e ON e.id=i.eventId WHERE i.deleted=0 AND (e.id IS NULL OR e.deleted=0)"""
    /**
     * Returns at most 64 documents per call; items whose event is deleted are excluded.
     */
    fun pending(model: String): List<Document> =
        db.query(SimpleSQLiteQuery("""SELECT d.* FROM ($documents) d
        LEFT JOIN embeddings v ON v.kind=d.kind AND v.refId=d.id AND v.model=? WHERE v.refId IS NULL LIMIT 64""", arrayOf(model)), null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(Document(cursor.getString(0), cursor.getLong(1), cursor.getString(2))) }
        }
    // Stores only if the document text is still current
    fun save(document: Document, model: String, vector: FloatArray) {
        val safe = Vectors.normalize(vector)
        // The insert selects the document again by kind, id and text, so a document that was
        // edited or deleted in the meantime inserts nothing.
        db.openHelper.writableDatabase.execSQL("""INSERT OR REPLACE INTO embeddings(kind,refId,model,dim,vector,updatedAt)
            SELECT kind,id,?,?,?,? FROM ($documents) WHERE kind=? AND id=? AND text=?""",
            arrayOf(model, safe.size, Vectors.encode(safe), System.currentTimeMillis(), document.kind, document.id, document.text))
    }
}
