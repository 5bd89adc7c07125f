package app.garvimex.redo

import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow
import app.garvimex.transcribe.AsrResult
import app.garvimex.transcribe.TranscribeSource

/**
 * Default merge ignores the existing memories and its string argument, digesting only the deltas
 * with an empty string; default regenerate yields no cards; default pauseMillis is 10 × 60,000 =
 * 600,000 ms.
 */
class RedoEngine(
    private val db: CaptureDatabase,
    private val chooser: AsrChooser,
    private val recognize: suspend (SegmentEntity, TranscribeSource) -> AsrResult,
    private val digest: suspend (List<TranscriptLineEntity>, String) -> RedoDigest,
    private val merge: suspend (List<MemoryEventEntity>, List<TranscriptLineEntity>, String) -> RedoDigest = { _, deltas, _ -> digest(deltas, "") },
    private val identify: suspend (List<Long>) -> Unit = {},
    private val regenerate: suspend (
        prev: List<SkillCardRow>,
        memories: List<Pair<MemoryEventEntity, List<Long>>>,
        transcripts: List<TranscriptLineEntity>,
    ) -> List<SkillCardRow> = { _, _, _ -> emptyList() },
    private val now: () -> Long = System::currentTimeMillis,
    private val pauseMillis: () -> Long = { 10 * 60_000L },
) {
    private val dao = db.redoData()
    private val snapshots = RedoSnapshot(db)

}
