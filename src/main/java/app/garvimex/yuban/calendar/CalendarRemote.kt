package app.garvimex.yuban.calendar

/** Remote (server) source of calendar events. */
interface CalendarRemote {
    /** Pull events changed since [since] (or all of them when null). */
    suspend fun pull(since: String?): CalendarRemoteResult<CalendarPullPage>

    /** Upsert a batch of events. */
    suspend fun push(events: List<CalendarEvent>): CalendarRemoteResult<Unit>
}
