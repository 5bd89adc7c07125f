package app.garvimex.things

import app.garvimex.data.EventEntity

suspend fun ThingWatcher.skipAfterFailures(dao: ThingDao, state: ThingWatchState, end: Long) {
    db.writer {
        if ((dao.state() ?: ThingWatchState()) != state) return@writer
        val count = state.failures + 1
        if (count < 3) dao.state(state.copy(skipUntil = end, failures = count))
        else {
            dao.state(state.copy(watermark = end, skipUntil = null, failures = 0))
            db.capture().event(EventEntity(0, now(), "ThingsSkipped", "寻物连续失败3次，跳过原话 ${state.watermark + 1}..$end", null, null))
        }
    }
}
