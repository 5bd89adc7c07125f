/*
 * Writes a finished speech-recognition result back into a segment during a redo. It re-runs the
 * checkpoint and confirms that the tracked records still match the snapshot's after payload and
 * that the segment still exists. It then rebuilds the transcript lines and completes the redo in
 * one DAO call. Finally it stores a refreshed after state in the shared snapshot reference.
 */
package app.garvimex.redo

import app.garvimex.data.SegmentEntity
import app.garvimex.data.SegmentWithLines
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.AsrResult
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun applyRedoResult(
    checkpoint: () -> Unit,
    engine: RedoEngine,
    payload: JSONObject,
    segment: SegmentEntity,
    result: AsrResult,
    lines: SegmentWithLines,
    trackedSelectors: Map<String, String>,
    snapshot: Ref.ObjectRef<RedoSnapshotRow>,
) {
    checkpoint()
    // Fails with the record-modified message if anything tracked changed since the last saved
    // after payload, so a redo does not overwrite later edits.
    check(engine.snapshots.unchanged(payload.getJSONObject("after"))) {
        "记录已被修改，请重新重做"
    }
    checkNotNull(
        engine.db.transcribe().findSegment(segment.id),
    ) { "录音已删除" }

    // Sentence times are offsets into the segment: with startAt 10000 and a sentence at 500..2000,
    // the new line covers 10500..12000.
    val restored = result.sentences.map { sentence ->
        val start = segment.startAt + sentence.startMillis
        val end = segment.startAt + sentence.endMillis
        // The old line that overlaps the new sentence most passes on its event link and digest time
        val match = lines.lines.maxByOrNull {
            overlap(start, end, it.startAt, it.endAt)
        }

        TranscriptLineEntity(
            segmentId = segment.id,
            startAt = start,
            endAt = end,
            text = sentence.text,
            speakerTag = sentence.speakerTag,
            eventId = match?.eventId,
            digestedAt = match?.digestedAt ?: engine.now(),
            originalText = sentence.originalText,
        )
    }

    engine.db.transcribe().completeRedo(
        row = engine.db.transcribe().segment(segment.id)!!.copy(
            status = if (restored.isEmpty()) "Empty" else "Done",
            completedAt = engine.now(),
            voiceprintProcessedAt = if (segment.separateSpeakers == false) {
                engine.now()
            } else {
                null
            },
            error = null,
        ),
        fresh = restored,
        at = engine.now(),
    )

    snapshot.element = engine.saveAfter(payload, trackedSelectors, snapshot.element)
}
