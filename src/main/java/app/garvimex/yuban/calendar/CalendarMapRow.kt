package app.garvimex.yuban.calendar

/** Links a remote event to its system calendar event. */
data class CalendarMapRow(
    val openmuseId: String,
    val systemEventId: Long,
    val updatedAt: String,
    val deleted: Boolean,
    val fingerprint: String,
    val lastSyncedAt: Long,
)
