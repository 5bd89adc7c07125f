/*
 * Runs LocalAudioExporter over four fake segments, with injected load, decode and sink functions.
 * The estimate counts clips and the gaps between them. The export merges the decoded PCM into one
 * audio file and also writes a text file and a SubRip file. A clip that fails to decode is
 * reported in the text and left out of the audio.
 */
package app.garvimex.transcribe

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.SegmentWithLines
import app.garvimex.data.TranscriptLineEntity
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The export of segments: merged audio, text and SubRip subtitles. */
class AudioExportTest {
    private val dir = Files.createTempDirectory("export").toFile()
    private val start = 1_700_000_000_000L

    private fun source(id: Long, text: String?, media: Boolean = false): ExportSource {
        // Segment n starts n minutes after start and lasts one second; its single line sits
        // 200–900 ms into it.
        val at = start + id * 60_000
        val segment = SegmentEntity(id, at, at + 1000, "mic", File(dir, "$id.ogg").apply { writeText("x") }.path, 1)
        val lines = listOfNotNull(text?.let { TranscriptLineEntity(id, id, at + 200, at + 900, it, null, "王五") })
        // The media flag adds a 媒体 event covering the whole segment, which the exporter skips.
        val events = if (media) listOf(MemoryEventEntity(1, at, at + 1000, "媒体", "看剧", "", "[]", "[]", null, null, null, false, createdAt = 0, model = "m")) else emptyList()
        return ExportSource(SegmentWithLines(segment, lines), events)
    }

    /**
     * Collects the appended PCM in memory and writes it to the file only on finish, so
     * bytes.size() gives the merged audio length.
     */
    private class Sink(private val file: File) : ExportPcmSink {
        val bytes = java.io.ByteArrayOutputStream()
        override suspend fun append(pcm: ByteArray) = bytes.write(pcm)
        override suspend fun finish() = file.writeBytes(bytes.toByteArray())
        override suspend fun silence() = Unit
        override fun close() = Unit
    }

    @Test
    fun exportsAudioTextAndSubtitlesSkippingMediaAndUnreadableClips() = runBlocking {
        val all = listOf(source(1, "你好"), source(2, "读不出"), source(3, "再见"), source(4, "广告", media = true))
        val sinks = mutableListOf<Sink>()
        val exporter = LocalAudioExporter(
            File(dir, "exports"),
            load = { ids -> all.filter { it.row.segment.id in ids } },
            // One second of 16 kHz PCM per clip; clip 2 can't be decoded.
            decode = { file, emit -> if (file.name == "2.ogg") throw IOException("bad") else emit(ByteArray(32_000)) },
            sink = { Sink(it).also(sinks::add) },
        )
        // The ids come unordered, with 1 listed twice, and the title holds a slash.
        val request = ExportRequest(listOf(4, 3, 2, 1, 1), "周会/记录")
        val estimate = exporter.estimate(request)
        // Segment 4 is media and the duplicate 1 counts once, which leaves 1, 2 and 3.
        assertEquals(3, estimate.audioSegments)
        assertEquals(1, estimate.mediaSkipped)
        // Three one-second clips plus two 500 ms gaps: 1000 + 500 + 1000 + 500 + 1000 = 4000 ms.
        assertEquals(4000L, estimate.durationMillis)

        val done = exporter.export(request).toList().last() as ExportProgress.Done
        // The slash is removed from the title in all three file names.
        assertEquals(listOf("周会记录.m4a", "周会记录.txt", "周会记录.srt"), done.files.map { it.name })
        // The unreadable clip is dropped and the audio written again: clip 1, a 500 ms gap, clip 3.
        assertEquals(32_000 + 16_000 + 32_000, sinks.last().bytes.size())
        // Clip 3 begins after 1000 ms of clip 1 plus the 500 ms gap, at 1500 ms. Its 200–900 ms
        // line therefore becomes 1,700–2,400 ms.
        val srt = done.files[2].readText()
        assertEquals(
            "1\n00:00:00,200 --> 00:00:00,900\n王五：你好\n\n2\n00:00:01,700 --> 00:00:02,400\n王五：再见\n\n",
            srt,
        )
        val text = done.files[1].readText()
        assertTrue(text.startsWith("周会记录\n（有 1 段录音无法读取，未合成进音频）\n"))
        // The unreadable clip's text is still exported, but the media segment's text is not.
        assertTrue(text.contains("王五：读不出") && !text.contains("广告"))
    }
}
