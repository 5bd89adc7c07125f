package app.garvimex.things

import androidx.room.withTransaction
import app.garvimex.data.TranscriptLineEntity

// Only proposals whose source line is still eligible, with unchanged text and
// start time, are applied. If the stored state moved since `state` was
// snapshotted, nothing from this batch is applied.
suspend fun ThingWatcher.explicitNotifications(dao: ThingDao, state: ThingWatchState, lines: List<TranscriptLineEntity>, proposals: List<ThingProposal>, end: Long): List<ThingRecordRow> = db.withTransaction {
    if ((dao.state() ?: ThingWatchState()) != state) return@withTransaction emptyList<ThingRecordRow>()
    val eligible = dao.eligible(lines.map { it.id }).associateBy { it.id }
    val valid = proposals.filter { p ->
        val l = eligible[p.row.sourceLineId]
        l != null && l.text == p.row.sourceText && l.startAt == p.row.at
    }
    val applied = valid.mapNotNull { repository.propose(it) }
    dao.state(state.copy(watermark = end, failedEnd = null, failures = 0))
    applied.filter { it.explicit }
}
