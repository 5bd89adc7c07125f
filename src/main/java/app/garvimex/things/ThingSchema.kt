/*
 * Creates the things, thing_records and thing_watch_state tables with their indexes, then installs
 * triggers that tie thing_records to transcript lines and memory events. Every statement uses IF
 * NOT EXISTS, so calling create or install again leaves existing objects unchanged. The triggers
 * name transcript_lines and memory_events, which SQLite requires to exist before install runs.
 */
package app.garvimex.things

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

object ThingSchema {
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS things (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, aliasesJson TEXT NOT NULL, owner TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, deleted INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS thing_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, thingId INTEGER, name TEXT NOT NULL, action TEXT NOT NULL, place TEXT, who TEXT, owner TEXT NOT NULL, at INTEGER NOT NULL, sourceLineId INTEGER, sourceText TEXT, status TEXT NOT NULL, origin TEXT NOT NULL, explicit INTEGER NOT NULL, sameAsId INTEGER, createdAt INTEGER NOT NULL, acceptedAt INTEGER, aliasesJson TEXT NOT NULL)")
        // Builds one index per listed column, for example index_thing_records_status on the status
        // column.
        listOf("thingId", "sourceLineId", "at", "status").forEach {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_thing_records_$it ON thing_records($it)")
        }
        // slot is the primary key, so each slot has at most one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS thing_watch_state (slot INTEGER NOT NULL PRIMARY KEY, watermark INTEGER NOT NULL, enabled INTEGER NOT NULL, revision INTEGER NOT NULL, failedEnd INTEGER, failures INTEGER NOT NULL)")
        // Runs last, after this method's own tables exist.
        install(db)
    }

    // Triggers drop pending records and detach accepted ones when their source line or event goes away.
    fun install(db: SupportSQLiteDatabase) {
        // Deleting Pending records before clearing sourceLineId matters: in the reverse order the
        // Pending rows would lose their link and survive as detached records.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS things_line_deleted BEFORE DELETE ON transcript_lines BEGIN
            DELETE FROM thing_records WHERE sourceLineId = OLD.id AND status = 'Pending';
            UPDATE thing_records SET sourceLineId = NULL WHERE sourceLineId = OLD.id;
            END""")
        // Fires only when deleted is set to 1; setting it back does not restore removed records.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS things_event_hidden AFTER UPDATE OF deleted ON memory_events WHEN NEW.deleted = 1 BEGIN
            DELETE FROM thing_records WHERE status = 'Pending' AND sourceLineId IN (SELECT id FROM transcript_lines WHERE eventId = NEW.id);
            UPDATE thing_records SET sourceLineId = NULL WHERE sourceLineId IN (SELECT id FROM transcript_lines WHERE eventId = NEW.id);
            END""")
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS things_event_deleted BEFORE DELETE ON memory_events BEGIN
            DELETE FROM thing_records WHERE status = 'Pending' AND sourceLineId IN (SELECT id FROM transcript_lines WHERE eventId = OLD.id);
            UPDATE thing_records SET sourceLineId = NULL WHERE sourceLineId IN (SELECT id FROM transcript_lines WHERE eventId = OLD.id);
            END""")
    }

    /**
     * This Room callback installs only the triggers on creation, not the thing tables that create
     * builds.
     */
    val callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            install(db)
        }
    }
}
