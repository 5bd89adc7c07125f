package app.garvimex.yuban.calendar

/** Remembered calendar pick. */
interface CalendarSelectionStore {
    /**
     * Null when no calendar pick is remembered.
     */
    var calendarId: Long?
}
