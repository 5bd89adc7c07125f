package app.garvimex.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashRecordsTest {
    private val records = CrashRecords(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun aCrashIsWrittenBeforeThePreviousHandlerRunsAndOnlyTheNewestTenStay() {
        var passedOn: Throwable? = null
        val crash = IllegalStateException("secret message", RuntimeException("cause"))
        records.handler { _, e -> passedOn = e }.uncaughtException(Thread("my-worker"), crash)

        assertSame(crash, passedOn)
        val text = records.dump()
        assertTrue(text.contains("exception=java.lang.IllegalStateException"))
        assertTrue(text.contains("cause:\nexception=java.lang.RuntimeException"))
        assertTrue(text.contains("thread=自定义线程"))
        assertFalse(text.contains("secret message"))

        val later = System.currentTimeMillis() + 60_000
        (1..11).forEach { records.record(Thread.currentThread(), RuntimeException(), at = later + it) }
        assertEquals(10, records.files().size)
        assertEquals(later + 11, records.latestAt())
    }
}
