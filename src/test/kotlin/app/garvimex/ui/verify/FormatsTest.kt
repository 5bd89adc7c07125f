/*
 * Pins the text of the formatting helpers: byte sizes, durations, timestamps named relative to
 * today, and the resume time of a pause. Times are built in the system zone, so the day names
 * follow the local calendar.
 */
package app.garvimex.ui.verify

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatsTest {
    /**
     * Epoch milliseconds for h:m on the given local day.
     */
    private fun at(day: LocalDate, h: Int, m: Int) =
        day.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun sizesPickTheirUnit() {
        assertEquals("512 B", formatBytes(512))
        // 1536 bytes is 1.5 KB but reads "1 KB". 3_670_016 is 3.5 × 1_048_576 and keeps its
        // decimal as "3.5 MB".
        assertEquals("1 KB", formatBytes(1536))
        assertEquals("3.5 MB", formatBytes(3_670_016))
    }

    @Test fun durationsDropSecondsWhenAsked() {
        // 3_900_000 ms is 65 minutes, so "1 小时 5 分" without seconds. 40_000 ms is under a minute.
        assertEquals("1 小时 5 分", formatDuration(3_900_000, false))
        assertEquals("2 分 5 秒", formatDuration(125_000))
        assertEquals("不到 1 分钟", formatDuration(40_000, false))
    }

    @Test fun timesNameTheDayRelativeToToday() {
        val today = LocalDate.now()
        assertEquals("今天 09:05", formatStamp(at(today, 9, 5)))
        assertEquals("昨天 21:00", formatStamp(at(today.minusDays(1), 21, 0)))
        assertEquals("14:00", formatUpcoming(at(today, 14, 0)))
        assertEquals("明天 08:00", formatUpcoming(at(today.plusDays(1), 8, 0)))
    }

    @Test fun anOpenEndedPauseHasNoResumeTime() {
        // Long.MAX_VALUE is treated like null, as a pause with no end. Any other value comes back
        // unchanged.
        assertNull(resumeAt(Long.MAX_VALUE))
        assertNull(resumeAt(null))
        assertEquals(5L, resumeAt(5L))
    }
}
