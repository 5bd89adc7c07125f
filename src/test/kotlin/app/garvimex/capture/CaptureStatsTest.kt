package app.garvimex.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garvimex.data.EventEntity
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureStatsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dao = MemoryCaptureDao()
    private val stats = RoomCaptureStatsRepository(context, dao) { "转写：正常" }
    private val today = LocalDate.now()
    private val noon = today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun storedEventsReadBackAsTheDaysWatchdogLogAndKillGaps() = runBlocking {
        CaptureStore(context, dao).event(WatchdogEventType.MicBusy, "通话中")
        dao.event(EventEntity(at = noon, type = "Killed", detail = "漏掉约 6 分钟", batteryPercent = 70, charging = false, gapStart = noon - 360_000, gapEnd = noon))
        dao.event(EventEntity(at = noon + 1, type = "Recovered", detail = "system-sticky", batteryPercent = 70, charging = false))
        dao.event(EventEntity(at = noon + 2, type = "SomethingElse", detail = null, batteryPercent = null, charging = null))

        val events = stats.watchdogEvents(today).first()
        assertEquals(
            listOf(WatchdogEventType.MicBusy, WatchdogEventType.Killed, WatchdogEventType.Recovered).toSet(),
            events.map { it.type }.toSet(),
        )
        assertEquals("通话中", events.single { it.type == WatchdogEventType.MicBusy }.detail)
        val day = stats.dayStats(today).first()
        assertEquals(1, day.killedCount)
        assertEquals(1, day.recoveredCount)
        assertEquals(360_000L, day.gapMillis)
    }

    @Test
    fun theDiagnosticsExportLeavesEventDetailsOut() = runBlocking {
        context.getSharedPreferences("capture", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit()
        dao.event(EventEntity(at = System.currentTimeMillis(), type = "MicBusy", detail = "秘密的细节", batteryPercent = 50, charging = true))
        val text = stats.exportDiagnostics().readText()
        assertTrue(text.contains("转写：正常"))
        assertTrue(text.contains("enabled=true"))
        assertTrue(text.contains("守护 ") && text.contains("MicBusy"))
        assertFalse(text.contains("秘密的细节"))
    }
}
