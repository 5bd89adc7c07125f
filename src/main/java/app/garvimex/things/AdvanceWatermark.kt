package app.garvimex.things

// The watermark only advances while Things is disabled; it is caught up to
// the current max line id, and failedEnd/failures are cleared.
suspend fun advanceWatermark(dao: ThingDao, state: ThingWatchState) {
    val current = dao.state() ?: state
    if (current.enabled) return
    val maxId = dao.maxLineId() ?: 0
    dao.state(current.copy(watermark = maxOf(current.watermark, maxId), failedEnd = null, failures = 0))
}
