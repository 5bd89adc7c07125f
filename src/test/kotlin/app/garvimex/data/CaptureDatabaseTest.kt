package app.garvimex.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.garvimex.usage.UsagePurpose
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keepsRowsAcrossReopening() = runBlocking {
        val db = CaptureDatabase.open(context, "reopen.db")
        db.memory().addUsage("2025-03-01", 10, 5, UsagePurpose.Ask)
        db.memory().addUsage("2025-03-01", 1, 1, UsagePurpose.Ask)
        db.close()
        val again = CaptureDatabase.open(context, "reopen.db")
        val rows = again.memory().usageByPurpose("2025-03-01", "2025-03-01").first()
        assertEquals(listOf(LlmUsageV2Entity("2025-03-01", "Ask", 11, 6, 2)), rows)
        again.close()
    }

    /** A version-30 file (before recurring tasks) migrates to the current schema and keeps its rows. */
    @Test
    fun migratesAnOlderFileToTheCurrentSchema() = runBlocking {
        CaptureDatabase.open(context, "old.db").apply { openHelper.writableDatabase; close() }
        SQLiteDatabase.openDatabase(context.getDatabasePath("old.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE recurring_rules")
            it.execSQL("DROP TABLE recurring_exceptions")
            it.execSQL("INSERT INTO asr_usage (day, sentMillis) VALUES ('2025-01-02', 7)")
            it.version = 30
        }
        val db = CaptureDatabase.open(context, "old.db")
        assertEquals(7L, db.transcribe().usageBetween("2025-01-02", "2025-01-02").first().single().sentMillis)
        db.recurrence().putException(RecurrenceExceptionRow(1, 20_000, "Done", 5))
        assertEquals("Done", db.recurrence().exception(1, 20_000)?.state)
        assertEquals(CaptureDatabase.VERSION, db.openHelper.readableDatabase.version)
        db.close()
    }
}
