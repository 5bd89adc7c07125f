/*
 * Uses a Room open callback to install a trigger on segments each time the database opens. When a
 * segment tied to a record is deleted, the trigger drops that record's card and resets the record
 * to Transcribing. It then deletes the record if ingest is complete and no segments remain.
 */
package app.garvimex.importer

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/** 在数据库打开时安装 `import_records` 相关的多语句触发器。 */
object ImportRecordSchema {

    val callback: RoomDatabase.Callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) = install(db)
    }

    /** 安装段落删除触发器；幂等（`IF NOT EXISTS`）。 */
    fun install(db: SupportSQLiteDatabase) {
        // The card delete runs first because it reads cardId before the UPDATE sets it to null.
        db.execSQL(
            """CREATE TRIGGER IF NOT EXISTS import_segment_deleted AFTER DELETE ON segments
            WHEN OLD.importRecordId IS NOT NULL BEGIN
            DELETE FROM skill_cards WHERE id = (SELECT cardId FROM import_records WHERE id = OLD.importRecordId);
            UPDATE import_records SET cardId = NULL, revision = revision + 1, status = 'Transcribing', error = NULL,
                summaryRequested = 1 WHERE id = OLD.importRecordId;
            DELETE FROM import_records WHERE id = OLD.importRecordId AND ingestComplete = 1
                AND NOT EXISTS (SELECT 1 FROM segments WHERE importRecordId = OLD.importRecordId);
            END"""
        )
    }
}
