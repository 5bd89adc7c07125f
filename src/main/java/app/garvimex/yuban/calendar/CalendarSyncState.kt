package app.garvimex.yuban.calendar

/** Persisted sync state and toggle. */
interface CalendarSyncState {
    var enabled: Boolean
    var lastSyncAt: Long
    /**
     * Kept as text, unlike lastSyncAt; nullable when nothing is stored.
     */
    var lastPullAt: String?
    var lastResult: String?
}
