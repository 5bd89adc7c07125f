package app.garvimex.yuban.calendar

/**
 * Calendar permission or provider access failed.
 */
class CalendarAccessException(message: String) : Exception(message)
