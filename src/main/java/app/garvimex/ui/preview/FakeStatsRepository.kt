/*
 * Preview data source for one day that returns single-emission flows: one fixed DayStats, no
 * segments, and seven watchdog events whose times are built from the requested date by at(). Apart
 * from those timestamps the values are the same for any date, and exportDiagnostics() only hands
 * back a new empty file.
 */
package app.garvimex.ui.preview

import app.garvimex.capture.CaptureStatsRepository
import app.garvimex.capture.DayStats
import app.garvimex.capture.SegmentInfo
import app.garvimex.capture.WatchdogEvent
import app.garvimex.capture.WatchdogEventType
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Preview 用 fake。 */
class FakeStatsRepository : CaptureStatsRepository {

    /**
     * Turns a wall-clock time on the given date into epoch millis in the device's default zone, so
     * at(date, 13, 20) is 13:20 local time on that day.
     */
    private fun at(date: LocalDate, h: Int, m: Int): Long =
        date.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    override fun dayStats(date: LocalDate): Flow<DayStats> = flowOf(
        DayStats(
            date,
            47,
            8_040_000L,
            41_520_000L,
            1,
            1,
            360_000L,
            0.7f,
            31_400_000L,
        ),
    )

    override fun segments(date: LocalDate): Flow<List<SegmentInfo>> = flowOf(emptyList())

    /**
     * Sorted newest first, so the 16:00 Resumed event is emitted at index 0 and the 07:42
     * ServiceStarted event last.
     */
    override fun watchdogEvents(date: LocalDate): Flow<List<WatchdogEvent>> = flowOf(
        listOf(
            WatchdogEvent(at(date, 7, 42), WatchdogEventType.ServiceStarted, "手动开启", 92, false),
            WatchdogEvent(at(date, 10, 5), WatchdogEventType.MicBusy, "来电", 85, false),
            WatchdogEvent(at(date, 10, 11), WatchdogEventType.MicReleased, null, 85, false),
            WatchdogEvent(at(date, 13, 20), WatchdogEventType.Killed, "漏掉约 6 分钟", 71, false),
            WatchdogEvent(at(date, 13, 26), WatchdogEventType.Recovered, "定时检查拉起", 71, false),
            WatchdogEvent(at(date, 15, 0), WatchdogEventType.Paused, "暂停 1 小时", 64, false),
            WatchdogEvent(at(date, 16, 0), WatchdogEventType.Resumed, "到点自动恢复", 60, true),
        ).sortedByDescending { it.at },
    )

    /**
     * Each call creates a fresh empty file with prefix diag and suffix .txt in the system temp
     * directory; nothing is written into it.
     */
    override suspend fun exportDiagnostics(): File = File.createTempFile("diag", ".txt")
}
