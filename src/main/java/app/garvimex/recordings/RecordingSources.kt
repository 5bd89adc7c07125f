/*
 * Builds the sorted list of recording sources from the database's .ogg audio rows that sit under
 * the root folder. Both public loaders call one private routine that filters rows, optionally
 * fetches line bodies, checks environment-sound and event records, then sorts by start time and
 * id.
 */
package app.garvimex.recordings

import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentWithLines
import java.io.File

class RecordingSources(private val database: CaptureDatabase, private val root: File) {
    /** 完整加载：包括台词正文和排除状态。 */
    suspend fun load(): List<RecordingSource> = loadRows(bodies = true, exclusions = true)

    /** 轻量加载：只看音频元数据和排除状态，不加载台词正文。 */
    suspend fun metadata(exclusions: Boolean): List<RecordingSource> =
        loadRows(bodies = false, exclusions = exclusions)

    private suspend fun loadRows(bodies: Boolean, exclusions: Boolean): List<RecordingSource> {
        val dao = database.transcribe()
        // The trailing separator stops a sibling folder that shares the root's name prefix from
        // matching.
        val root = root.canonicalPath + File.separator
        val rows = dao.allAudio().filter {
            File(it.path).extension.equals("ogg", true) && File(it.path).canonicalPath.startsWith(root)
        }
        // Segment IDs are queried in batches of 400.
        val exports = when {
            !bodies -> rows.map { SegmentWithLines(it, emptyList()) }
            else -> rows.map { it.id }.chunked(400).flatMap { dao.exportSegments(it) }
        }
        return exports.map { row ->
            val s = row.segment
            val event = if (exclusions) database.envSound().get(s.id) else null
            val eventRows = if (bodies || exclusions) dao.exportEvents(s.id, s.startAt, s.endAt) else emptyList()
            val protected = exclusions && eventRows.any { it.scene == "媒体" }
            // A segment with status "SkippedEnv" is never invalid, whatever its environment-sound
            // record says.
            val invalid = s.status != "SkippedEnv" && (event == null || event.reportedWrong || event.verdict != "Media" && (!event.skipped || event.restored))
            // The title comes from the earliest event, or is null when there are none.
            RecordingSource(row, protected || !invalid, eventRows.minByOrNull { it.startAt }?.title)
        }.sortedWith(compareBy({ it.row.segment.startAt }, { it.id }))
    }
}
