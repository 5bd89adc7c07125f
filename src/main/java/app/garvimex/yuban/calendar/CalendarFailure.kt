package app.garvimex.yuban.calendar

/** Typed calendar call outcomes. */
enum class CalendarFailure {
    /**
     * Each value names one failure kind, so callers can branch with an exhaustive when.
     */
    NoToken, Unauthorized, Network, Http, Parse,
}
