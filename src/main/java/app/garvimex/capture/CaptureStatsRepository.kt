/*
 * Exposes per-day segment lists, watchdog events and statistics as flows, and writes diagnostics
 * out to a file.
 */
package app.garvimex.capture

import java.io.File
import java.io.IOException
import java.time.LocalDate

import kotlinx.coroutines.flow.Flow

/** Per-day capture statistics, segments, watchdog events and diagnostics export. */
interface CaptureStatsRepository {
    fun segments(date: LocalDate): Flow<List<SegmentInfo>>
    fun watchdogEvents(date: LocalDate): Flow<List<WatchdogEvent>>
    /**
     * Exporting suspends and may throw IOException.
     */
    @Throws(IOException::class)
    suspend fun exportDiagnostics(): File
    fun dayStats(date: LocalDate): Flow<DayStats>
}
