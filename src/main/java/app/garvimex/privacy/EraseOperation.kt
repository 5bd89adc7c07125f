/*
 * Erases data inside a single Room transaction and collects each affected segment with its
 * transcript lines. Once the transaction returns, it removes those segments' cached features and
 * retries pending file cleanup. onStage reports the database phase first and the file phase
 * afterwards.
 */
package app.garvimex.privacy

import androidx.room.withTransaction
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity

internal suspend fun eraseOperation(
    onStage: (EventDeletionPhase) -> Unit, actions: RoomPrivacyActions,
    select: suspend () -> List<SegmentEntity>, explicitEvent: Long?, keepEvents: Boolean,
): ForgetResult {
    onStage(EventDeletionPhase.WaitingForDatabase)
    val pending = ArrayList<Pair<SegmentEntity, List<TranscriptLineEntity>>>()
    // eraseForget fills pending inside the transaction. If the transaction throws, none of the
    // file work below runs.
    val result = actions.db.withTransaction {
        eraseForget(onStage, select, explicitEvent, actions, pending, keepEvents)
    }
    onStage(EventDeletionPhase.Files)
    if (pending.isNotEmpty()) runCatching { actions.scheduleCleanup() }
    pending.forEach { (segment, features) ->
        actions.cleanup("声纹缓存删除失败") { actions.removeFeatures(segment, features) }
    }
    // This throw happens after the database changes have committed, so the caller never receives
    // result.
    if (!actions.retryFileCleanup()) throw FileCleanupPending()
    return result
}
