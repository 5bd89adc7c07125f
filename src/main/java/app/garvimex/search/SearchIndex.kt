/*
 * Creates FTS4 full-text tables for transcript lines, memory events and memory items, and keeps
 * each one matched to its source table by rowid through triggers. Room's callback installs them
 * without backfill when the database is first created. Calling install with backfill also copies
 * rows that already exist, since triggers only see later changes. The tables and triggers use IF
 * NOT EXISTS, so repeating install leaves them as they are.
 */
package app.garvimex.search

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

object SearchIndex {
    val callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = install(db, backfill = false)
    }

    fun install(db: SupportSQLiteDatabase, backfill: Boolean) {
        // Maps each FTS column to its source column. The kind names the triggers and matches the
        // kind column in embeddings.
        data class Index(val table: String, val fts: String, val columns: Map<String, String>, val kind: String)

        listOf(
            Index("transcript_lines", "lines_fts", mapOf("text" to "text"), "line"),
            Index("memory_events", "events_fts", mapOf("title" to "title", "summary" to "summary", "points" to "pointsJson"), "event"),
            Index("memory_items", "items_fts", mapOf("content" to "content"), "item"),
        ).forEach { (table, fts, columns, kind) ->
            db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS $fts USING FTS4(" +
                    columns.keys.joinToString { "`$it` TEXT NOT NULL" } +
                    ")",
            )
            /**
             * Lines have no vector cleanup. Editing or deleting an event or item also drops its
             * stored embedding.
             */
            val vectorDelete = if (kind == "line") "" else
                "DELETE FROM embeddings WHERE kind='$kind' AND refId=old.id;"
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS search_${kind}_insert AFTER INSERT ON $table " +
                    "BEGIN ${insertSql(fts, columns, "new.")}; END",
            )
            /**
             * Items also watch category, so a category change clears the item's vector even though
             * category is not indexed text.
             */
            val watched = columns.values.toMutableList().apply { if (kind == "item") add("category") }
            /**
             * An update replaces the FTS row by deleting the old rowid and inserting the new
             * values.
             */
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS search_${kind}_update AFTER UPDATE OF ${watched.joinToString()} ON $table BEGIN " +
                    "DELETE FROM $fts WHERE rowid=old.id; ${insertSql(fts, columns, "new.")}; $vectorDelete END",
            )
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS search_${kind}_delete AFTER DELETE ON $table " +
                    "BEGIN DELETE FROM $fts WHERE rowid=old.id; $vectorDelete END",
            )
            /**
             * Uses no prefix, so the helper's SELECT reads bare column names from the appended
             * FROM clause.
             */
            if (backfill) db.execSQL("${insertSql(fts, columns, "")} FROM $table")
        }
        // A deleted event drops the vectors of the event and of its items.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS search_event_hidden AFTER UPDATE OF deleted ON memory_events\n" +
                "            WHEN new.deleted=1 BEGIN DELETE FROM embeddings WHERE (kind='event' AND refId=new.id)\n" +
                "            OR (kind='item' AND refId IN (SELECT id FROM memory_items WHERE eventId=new.id)); END",
        )
    }

    /**
     * Builds, for example, INSERT INTO lines_fts(rowid,text) SELECT new.id, followed by
     * SearchTokens.sql("new.text"). Each source expression is passed through SearchTokens.sql.
     * Keys and values are iterated in the same map order, so the columns line up.
     */
    private fun insertSql(table: String, columns: Map<String, String>, prefix: String) =
        "INSERT INTO $table(rowid,${columns.keys.joinToString()})" +
            " SELECT ${prefix}id," + columns.values.joinToString { SearchTokens.sql(prefix + it) }
}
