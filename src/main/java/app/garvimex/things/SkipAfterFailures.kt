/*
 * Counts a failed batch ending at end; the third consecutive failure skips past it, advancing the
 * watermark and logging an event.
 */
package app.garvimex.things

import androidx.room.withTransaction
import app.garvimex.data.EventEntity

suspend fun ThingWatcher.skipAfterFailures(dao: ThingDao, state: ThingWatchState, end: Long) {
    db.withTransaction {
        // Stale snapshot: another writer changed state, so this failure is ignored.
        if ((dao.state() ?: ThingWatchState()) != state) return@withTransaction
        val count = state.failures + 1
        if (count < 3) dao.state(state.copy(failedEnd = end, failures = count))
        else {
            dao.state(state.copy(watermark = end, failedEnd = null, failures = 0))
            db.capture().event(EventEntity(0, now(), "ThingsSkipped", "寻物连续失败3次，跳过原话 ${state.watermark + 1}..$end", null, null))
        }
    }
}
