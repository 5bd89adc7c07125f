package app.garvimex.things

// Raises the watermark to the last line id before `before`; it never moves
// backwards.
suspend fun skipHistory(dao: ThingDao, before: Long) {
    val s = dao.state() ?: ThingWatchState()
    val w = dao.maxLineIdBefore(before) ?: return
    if (w > s.watermark) dao.state(s.copy(watermark = w, failedEnd = null, failures = 0))
}
