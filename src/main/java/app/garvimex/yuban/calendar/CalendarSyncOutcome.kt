package app.garvimex.yuban.calendar

/** What the engine reports back. */
data class CalendarSyncOutcome(
    val ok: Boolean,
    val message: String,
    /** True when a later attempt may succeed. */
    val retryable: Boolean = false,
)
