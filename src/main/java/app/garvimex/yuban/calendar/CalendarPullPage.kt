package app.garvimex.yuban.calendar

/** One remote page of events, with the server's time when it was produced. */
data class CalendarPullPage(
    val events: List<CalendarEvent>,
    val serverTime: String?,
)
