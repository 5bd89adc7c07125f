package app.garvimex.redo

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow
import java.util.concurrent.CancellationException
import org.json.JSONObject

// This file is part 7 of 7 of the RedoEngine class. It holds the undo path and the
// commit step of a redo. The other parts declare the remaining members. The members
// used here are:
//   suspend fun fullSnapshot(dao: RedoDao): RedoSnapshotRow?
//   suspend fun commitReplaceTransaction(checkpoint: () -> Unit, engine: RedoEngine,
//       payload: JSONObject, ids: List<Long>, keepAllItems: Boolean,
//       newEvents: List<Pair<MemoryEventEntity, List<Long>>>,
//       itemsFor: (List<Long>) -> List<MemoryItemEntity>,
//       lines: List<TranscriptLineEntity>, cards: List<SkillCardRow>,
//       newCards: List<SkillCardRow>, trackedSelectors: Map<String, String>,
//       originalItems: List<Long>, snapshotRow: RedoSnapshotRow,
//       oldEvents: List<MemoryEventEntity>)
//   fun RedoSnapshot.unchanged(snapshot: JSONObject, flag: Boolean): Boolean  (flag has a default)
//   fun RedoSnapshot.delete(snapshot: JSONObject)
//   fun RedoSnapshot.restore(snapshot: JSONObject)
//   suspend fun RedoDao.clear()
//   RedoSnapshotRow: jobId, at, payload
internal class RedoEngine(
    private val db: CaptureDatabase,
    private val dao: RedoDao,
    private val snapshots: RedoSnapshot,
    private val llm: RedoLlm,
    private val embedding: RedoEmbedding,
    private val redactText: (String) -> String,
    private val redactJson: (String) -> String,
    private val now: () -> Long,
) {
    /**
     * Runs the whole replace in one database transaction, so a failure or a throwing checkpoint
     * rolls back every write of the redo.
     */
    private suspend fun commitReplace(
        payload: JSONObject,
        snapshotRow: RedoSnapshotRow,
        trackedSelectors: Map<String, String>,
        originalItems: List<Long>,
        oldEvents: List<MemoryEventEntity>,
        newEvents: List<Pair<MemoryEventEntity, List<Long>>>,
        itemsFor: (List<Long>) -> List<MemoryItemEntity>,
        participatingLines: List<TranscriptLineEntity>,
        cards: List<SkillCardRow>,
        newCards: List<SkillCardRow>,
        checkpoint: () -> Unit,
        keepAllItems: Boolean = false,
    ) {
        val oldEventIds = oldEvents.map { it.id }
        db.withTransaction {
            commitReplaceTransaction(checkpoint, this@RedoEngine, payload, oldEventIds, keepAllItems, newEvents, itemsFor, participatingLines, cards, newCards, trackedSelectors, originalItems, snapshotRow, oldEvents)
        }
    }

    /**
     * All checks and writes share one transaction, so a failed check leaves the data untouched.
     * Errors come back as a failed Result rather than being thrown.
     */
    suspend fun undo(id: String): Result<Unit> = try {
        db.withTransaction {
            val row = fullSnapshot(dao) ?: error("撤销快照已失效")
            // Only the latest redo can be undone, and only within 24 * 60 * 60 * 1000 = 86,400,000
            // ticks of now(), which is one day in milliseconds. An age of exactly that much is
            // already rejected.
            if (row.jobId != id || now() - row.at >= 24 * 60 * 60 * 1000L) error("只能撤销一天内最近一次重做")
            val doc = JSONObject(row.payload)
            val after = doc.getJSONObject("after")
            val before = doc.getJSONObject("before")
            // Refuses when records changed after the redo, so undo never overwrites later edits.
            if (!snapshots.unchanged(after)) error("记录在重做后又有变化，无法安全撤销")
            snapshots.delete(after)
            snapshots.restore(before)
            // Clears the snapshot in the same transaction, so one redo is undone at most once.
            dao.clear()
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
