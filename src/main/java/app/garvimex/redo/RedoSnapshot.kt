package app.garvimex.redo

import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase

import app.garvimex.data.CaptureDatabase

import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures table rows as JSON, replays them, deletes them by id, and checks whether the stored rows still
 * match a capture.
 */
class RedoSnapshot(private val db: CaptureDatabase) {

    private val sql: SupportSQLiteDatabase get() = db.openHelper.writableDatabase

    /** SELECT the [where] rows as a JSON array of objects keyed by column name (every column, any table). */
    fun rows(table: String, where: String): JSONArray {
        val out = JSONArray()
        // ORDER BY id keeps the array order stable, which unchanged relies on when it compares
        // serialized arrays.
        sql.query("SELECT * FROM $table WHERE $where ORDER BY id").use { c ->
            while (c.moveToNext()) out.put(JSONObject().apply {
                for ((i, col) in c.columnNames.withIndex()) put(col, when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    else -> c.getString(i)
                })
            })
        }
        return out
    }

    /** Capture each table's selected rows, keyed by table ([selectors] maps table→its WHERE clause). */
    fun capture(selectors: Map<String, String>): JSONObject = JSONObject().apply {
        selectors.forEach { (table, sel) -> put(table, rows(table, sel)) }
    }

    /** Replay a capture, preserving ids: `segments` rows are UPDATEd in place (without `sentMillis`), the other
     *  tables' rows are INSERTed. */
    fun restore(data: JSONObject) {
        // Replay order is fixed whatever the capture's key order; memory_events goes in before the
        // line, item and card tables, and tables absent from the capture are skipped.
        val order = listOf("segments", "memory_events", "transcript_lines", "memory_items", "skill_cards")
            .filter { data.has(it) }
        for (table in order) {
            val arr = data.getJSONArray(table)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // sentMillis is left out so a restore keeps each segment's current value.
                val cols = obj.keys().asSequence().filterNot { table == "segments" && it == "sentMillis" }.toList()
                // JSON nulls bind as SQL NULL.
                val vals = cols.map { if (obj.isNull(it)) null else obj.get(it) }.toTypedArray()
                // A segment id no longer in the table updates nothing; segments are never
                // re-inserted.
                if (table == "segments") sql.execSQL(
                    "UPDATE segments SET ${cols.joinToString { "$it = ?" }} WHERE id = ${obj.getLong("id")}",
                    vals,
                ) else sql.execSQL(
                    "INSERT INTO $table (${cols.joinToString()}) VALUES (${cols.joinToString { "?" }})",
                    vals,
                )
            }
        }
    }

    /** Delete-by-id the capture's digest rows. */
    fun delete(data: JSONObject) {
        // memory_events is deleted last, the reverse of its place in restore.
        for (table in listOf("memory_items", "transcript_lines", "skill_cards", "memory_events")) {
            val arr = data.optJSONArray(table) ?: continue
            val ids = (0 until arr.length()).map { arr.getJSONObject(it).getLong("id") }
            sql.execSQL("DELETE FROM $table WHERE id IN (${ids.sqlIds()})")
        }
    }

    /** True if the stored rows with the capture's ids still match it, ignoring `segments.sentMillis` and, when
     *  [voiceprint], the voiceprint and speaker columns. */
    fun unchanged(data: JSONObject, voiceprint: Boolean = false): Boolean = data.keys().asSequence().all { table ->
        val ids = (0 until data.getJSONArray(table).length()).map { data.getJSONArray(table).getJSONObject(it).getLong("id") }
        // A row deleted since the capture shortens the fetched array, so that table no longer
        // matches.
        comparable(table, voiceprint, rows(table, "id IN (${ids.sqlIds()})")) == comparable(table, voiceprint, data.getJSONArray(table))
    }

    /**
     * Works on a parsed copy, so stripping columns leaves the caller's capture untouched.
     */
    private fun comparable(table: String, voiceprint: Boolean, rows: JSONArray): String =
        JSONArray(rows.toString()).also { arr ->
            for (i in 0 until arr.length()) arr.getJSONObject(i).run {
                if (table == "segments") remove("sentMillis")
                if (voiceprint && table == "segments") remove("voiceprintProcessedAt")
                if (voiceprint && table == "transcript_lines")
                    listOf("speakerName", "speakerScore", "speakerPersonId").forEach { remove(it) }
            }
        }.toString()
}
