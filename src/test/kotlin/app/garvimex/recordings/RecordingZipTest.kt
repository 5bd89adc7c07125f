/*
 * Tests RecordingZip's select, estimate, name and write steps in order on three sources built from
 * temp clip files. Selection keeps only the sources within the range's days, estimate sums what
 * was selected, and write produces a folder per day holding each clip and its transcript text,
 * plus an index file, calling back with progress as clips are written.
 */
package app.garvimex.recordings

import app.garvimex.data.SegmentEntity
import app.garvimex.data.SegmentWithLines
import app.garvimex.data.TranscriptLineEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingZipTest {
    private val dir = Files.createTempDirectory("zip").toFile()
    private val day = LocalDate.of(2025, 3, 4)
    /**
     * 09:05 on 4 March 2025 in the system zone, the start of the first two sources.
     */
    private val at = day.atTime(9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Each clip is 125 s long and its file holds "ogg" plus the id, 4 bytes; a null text gives a
     * segment with no transcript line.
     */
    private fun source(id: Long, start: Long, text: String?) = RecordingSource(
        SegmentWithLines(
            SegmentEntity(id, start, start + 125_000, "mic", File(dir, "$id.ogg").apply { writeText("ogg$id") }.path, 4),
            listOfNotNull(text?.let { TranscriptLineEntity(id, id, start, start + 1000, it, null, "王五") }),
        ),
    )

    @Test
    fun packsTheRangeWithTextBesideEachClipAndAnIndex() = runBlocking {
        // The third source is two days later, outside the single-day range, so only ids 1 and 2
        // are selected.
        val rows = listOf(source(1, at, "开会了。"), source(2, at, null), source(3, at + 86_400_000L * 2, "明天"))
        val range = RecordingRange(day, day)
        val selected = RecordingZip.select(rows, range, RecordingPackOptions())
        assertEquals(listOf(1L, 2L), selected.map { it.id })
        // The expected values match one day, two clips, 4 + 4 bytes and 125_000 + 125_000 ms.
        assertEquals(RecordingPackEstimate(1, 2, 8, 250_000), RecordingZip.estimate(selected))
        assertEquals("煜办录音 2025-03-04.zip", RecordingZip.name(range))
        val out = ByteArrayOutputStream()
        val progress = mutableListOf<Int>()
        RecordingZip.write(out, selected, withText = true) { progress += it }
        val entries = linkedMapOf<String, String>()
        ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().decodeToString() }
        }
        // Entries are named by date, time and text; the clip without text is named 未转写 and still
        // gets a .txt, and the index 原话.txt comes last.
        assertEquals(
            listOf(
                "2025-03-04/2025-03-04 09.05 开会了.ogg", "2025-03-04/2025-03-04 09.05 开会了.txt",
                "2025-03-04/2025-03-04 09.05 未转写.ogg", "2025-03-04/2025-03-04 09.05 未转写.txt", "原话.txt",
            ),
            entries.keys.toList(),
        )
        // A transcript line is written as speaker, full-width colon, then text.
        assertEquals("王五：开会了。", entries["2025-03-04/2025-03-04 09.05 开会了.txt"])
        // The index's second line is tab-separated: start time, 2分5秒 for the 125 s clip, the clip
        // path inside the zip, and the untranscribed marker.
        assertEquals("2025-03-04 09:05\t2分5秒\t2025-03-04/2025-03-04 09.05 未转写.ogg\t（未转写）", entries["原话.txt"]!!.lines()[1])
        // Progress is reported per clip as a running count, 1 then 2.
        assertEquals(listOf(1, 2), progress)
    }
}
