/*
 * Splits a SQLite capture database into per-day JSON Lines files and rebuilds a database from such
 * files. write reads every listed table in primary-key order, turns each row into canonical JSON
 * tagged with its table, and appends it to a file named after the row's local calendar day, or to
 * state.jsonl for tables with no date column. rebuild opens a database at the destination, loads
 * the state file and then the day files through insert, and commits only after foreign-key and
 * integrity checks pass. The dated and global table lists decide both where a row is written and
 * which file it may be loaded from.
 */
package app.garvimex.backup

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.sqlite.db.SupportSQLiteDatabase
import app.garvimex.data.CaptureDatabase
import app.garvimex.search.SearchIndex
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object DayVolumeRows {
    /**
     * Maps each per-day table to the column that picks its day file; a "day" column holds a date
     * string, and every other listed column holds epoch milliseconds.
     */
    val dated = linkedMapOf(
        "import_records" to "startAt", "segments" to "startAt",
        "transcript_lines" to "startAt", "memory_events" to "startAt",
        "thing_records" to "at", "memory_items" to "createdAt",
        "skill_cards" to "at", "reviews" to "generatedAt",
        "ask_conversations" to "createdAt", "ask_messages" to "at",
        "asr_attempts" to "at", "asr_usage" to "day",
        "llm_usage_v2" to "day", "skill_runs" to "at", "app_power" to "at",
        "battery" to "at", "heartbeats" to "at", "watchdog" to "at",
        "env_sounds" to "startAt", "recurring_exceptions" to "at",
    )
    /**
     * Tables with no date column; all their rows go to state.jsonl, and insert accepts them only
     * when loading state.
     */
    val global = setOf(
        "things", "thing_watch_state", "voiceprint_people",
        "voiceprint_samples", "voiceprint_exclusions", "recurring_rules",
    )
    val zone: ZoneId = ZoneId.of("Asia/Shanghai")

    /**
     * Takes the calendar day in a fixed UTC+8 zone, so an instant at 16:00 UTC or later lands on
     * the next local day; the ISO yyyy-MM-dd result is also the day file's name.
     */
    fun day(at: Long) = Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString()

    /**
     * Object keys are sorted at every depth and no whitespace is added, so the same row always
     * yields the same text, e.g. {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}; any
     * other value type throws.
     */
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { key ->
                JSONObject.quote(key) + ":" + canonical(value.get(key))
            }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { index -> canonical(value.get(index)) }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> error("不支持的数据类型")
    }

    /**
     * Returns the source schema version and the files written, keyed by day name or "state".
     */
    fun write(source: File, directory: File): Pair<Int, Map<String, File>> {
        // The directory must not exist yet: mkdirs returns false for an existing one, check
        // throws, and appends never mix with older files.
        check(directory.mkdirs())
        val files = sortedMapOf<String, File>()
        // Access order (third argument true) keeps the least recently used writer first, because
        // the get inside getOrPut refreshes an entry's position.
        val writers = object : LinkedHashMap<String, BufferedWriter>(16, 0.75f, true) {}
        return try {
            SQLiteDatabase.openDatabase(source.path, null, SQLiteDatabase.OPEN_READWRITE)
                .use { database ->
                    for (table in (dated.keys + global).sorted()) {
                        // Collects (key position, column name) pairs; table_info column 5 is the
                        // 1-based position in the primary key, or 0 for non-key columns.
                        val order = buildList {
                            database.rawQuery("PRAGMA table_info(`$table`)", null).use { cursor ->
                                while (cursor.moveToNext()) {
                                    if (cursor.getInt(5) > 0) {
                                        add(cursor.getInt(5) to cursor.getString(1))
                                    }
                                }
                            }
                        }
                        // A table without a declared primary key has no stable order, so the
                        // export stops.
                        require(order.isNotEmpty())
                        // Ordering by the key columns in key order makes the line order within
                        // each file repeatable.
                        database.rawQuery(
                            "SELECT * FROM `$table` ORDER BY " +
                                order.sortedBy { it.first }
                                    .joinToString { "`${it.second}`" },
                            null,
                        ).use { cursor ->
                            val names = cursor.columnNames.sorted()
                            while (cursor.moveToNext()) {
                                val values = JSONObject()
                                for (name in names) {
                                    val index = cursor.getColumnIndexOrThrow(name)
                                    // SQLite storage types map to JSON null, long, double or
                                    // string; blobs become {"blob": base64} objects, which insert
                                    // turns back into bytes.
                                    values.put(
                                        name,
                                        when (cursor.getType(index)) {
                                            Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                                            else -> JSONObject().put(
                                                "blob",
                                                Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP),
                                            )
                                        },
                                    )
                                }
                                val timeField = dated[table]
                                // Global tables go to "state"; a day column is parsed and
                                // reprinted so a malformed value fails here; millisecond columns
                                // go through day().
                                val name = when {
                                    timeField == null -> "state"
                                    timeField == "day" ->
                                        LocalDate.parse(values.getString(timeField)).toString()
                                    else -> day(values.getLong(timeField))
                                }
                                // The table name is stored with each row because one day file
                                // mixes rows from many tables.
                                val row = JSONObject()
                                    .put("table", table)
                                    .put("values", values)
                                val file = files.getOrPut(name) { File(directory, "$name.jsonl") }
                                val writer = writers.getOrPut(name) {
                                    // Append mode lets a writer closed by eviction be reopened
                                    // later for the same day without losing its earlier lines.
                                    BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8))
                                }
                                writer.write(canonical(row) + "\n")
                                // Keep at most 16 files open; close the least recently used one.
                                if (writers.size > 16) {
                                    val oldest = writers.entries.first()
                                    oldest.value.close()
                                    writers.remove(oldest.key)
                                }
                            }
                        }
                    }
                    // Guarantees a state.jsonl, possibly empty, even when no global table had
                    // rows.
                    files.getOrPut("state") {
                        File(directory, "state.jsonl").also { it.writeText("") }
                    }
                    database.version to files
                }
        } finally {
            // Closing here flushes buffered lines on success and releases the handles on failure.
            writers.values.forEach { it.close() }
        }
    }

    /**
     * Inserts each line of a JSON Lines file into the table it names, matching keys against the
     * destination's columns; state chooses whether only global or only dated tables are allowed.
     */
    fun insert(db: SupportSQLiteDatabase, rows: File, state: Boolean) {
        rows.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val row = JSONObject(line)
                // Rows from llm_usage are loaded into llm_usage_v2.
                val name = row.getString("table").let {
                    if (it == "llm_usage") "llm_usage_v2" else it
                }
                require(if (state) name in global else name in dated)
                val values = row.getJSONObject("values")
                // The original table name is checked so that only those renamed rows get a fixed
                // purpose of "Other".
                if (row.getString("table") == "llm_usage") {
                    values.put("purpose", "Other")
                }
                val columns = mutableListOf<String>()
                val params = mutableListOf<Any?>()
                // table_info columns used here: 1 name, 2 declared type, 3 notnull flag, 4 default
                // value.
                db.query("PRAGMA table_info(`$name`)").use { cursor ->
                    while (cursor.moveToNext()) {
                        val column = cursor.getString(1)
                        if (values.has(column)) {
                            columns += column
                            val value = values.get(column)
                            params += when (value) {
                                JSONObject.NULL -> null
                                is JSONObject -> Base64.decode(
                                    value.getString("blob"),
                                    Base64.NO_WRAP,
                                )
                                else -> value
                            }
                        } else if (cursor.getInt(3) != 0 && cursor.isNull(4)) {
                            // A NOT NULL column with no default that the row lacks gets 0 for
                            // types containing INT or REAL (such as INTEGER or BIGINT) and an
                            // empty string otherwise; nullable or defaulted columns are left out,
                            // so SQLite supplies null or the default.
                            columns += column
                            params += when {
                                cursor.getString(2).contains("INT", true) -> 0
                                cursor.getString(2).contains("REAL", true) -> 0
                                else -> ""
                            }
                        }
                    }
                }
                // Every key in the row must be a column of the destination table, so a column the
                // table lacks fails the load instead of being dropped silently.
                require(values.keys().asSequence().all(columns::contains))
                // Values are bound as parameters; only table and column names read from the schema
                // are spliced into the SQL.
                db.execSQL(
                    "INSERT INTO `$name` (" +
                        columns.joinToString { "`$it`" } +
                        ") VALUES (" + columns.joinToString { "?" } + ")",
                    params.toTypedArray(),
                )
            }
        }
    }

    /**
     * Builds a database file at destination from the state file and day files, rolls everything
     * back if any check fails, and leaves just the main file.
     */
    fun rebuild(
        context: Context,
        destination: File,
        version: Int,
        state: File,
        days: List<File>,
    ) {
        destination.parentFile!!.mkdirs()
        val database = CaptureDatabase.open(context, destination.absolutePath)
        try {
            val db = database.openHelper.writableDatabase
            // A backup from a newer schema is refused with a BackupFailure shown to the user, and
            // a version below 1 is rejected.
            if (version > db.version) {
                throw BackupFailure("备份数据库版本比 App 新，请先升级 App")
            }
            require(version > 0)
            db.execSQL("PRAGMA foreign_keys=OFF")
            db.beginTransaction()
            try {
                // State rows load first, then the days in the given list order.
                insert(db, state, true)
                days.forEach { insert(db, it, false) }
                // The full-text tables are emptied before SearchIndex.install runs.
                listOf("lines_fts", "events_fts", "items_fts").forEach {
                    db.execSQL("DELETE FROM $it")
                }
                SearchIndex.install(db, true)
                // foreign_key_check returns one row per violation, so any row fails.
                db.query("PRAGMA foreign_key_check").use { cursor ->
                    require(!cursor.moveToFirst())
                }
                // integrity_check returns a single "ok" row only when it finds no problem.
                db.query("PRAGMA integrity_check").use { cursor ->
                    require(cursor.moveToFirst())
                    require(cursor.getString(0) == "ok")
                    require(!cursor.moveToNext())
                }
                db.setTransactionSuccessful()
            } finally {
                // Unless setTransactionSuccessful was reached, this rolls back every insert.
                db.endTransaction()
            }
            // A TRUNCATE checkpoint copies the WAL into the main file; the first result column is
            // 1 when it was blocked, so 0 is required.
            db.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor ->
                require(cursor.moveToFirst() && cursor.getInt(0) == 0)
            }
        } finally {
            database.close()
        }
        // After close, leftover sidecar files are deleted so the destination stands alone as one
        // file.
        listOf("-wal", "-shm", "-journal").forEach {
            File(destination.path + it).delete()
        }
    }
}
