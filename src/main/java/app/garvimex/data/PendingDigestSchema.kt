package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Lo schema della pending digest in un punto solo. Il DELETE di una riga di
 * transcript_lines si trascina dietro le bozze che la contengono: niente
 * accenni orfani.
 */
object PendingDigestSchema {

    fun create(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS digest_pending (
                id TEXT NOT NULL PRIMARY KEY,
                lineIds TEXT NOT NULL,
                content TEXT NOT NULL,
                day TEXT NOT NULL,
                promptTokens INTEGER NOT NULL,
                completionTokens INTEGER NOT NULL,
                thingRevision INTEGER
            )
        """.trimIndent())
        // The trigger goes in after the table it deletes from exists.
        install(db)
    }

    private fun install(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS digest_pending_source_deleted AFTER DELETE ON transcript_lines BEGIN
                DELETE FROM digest_pending WHERE instr(',' || lineIds || ',', ',' || OLD.id || ',') > 0;
            END
        """.trimIndent())
    }

    // A ogni apertura del database installa il trigger, se ancora manca.
    val callback = object : RoomDatabase.Callback() { override fun onOpen(db: SupportSQLiteDatabase) = install(db) }
}
