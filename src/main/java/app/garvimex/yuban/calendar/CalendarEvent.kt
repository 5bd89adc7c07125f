package app.garvimex.yuban.calendar

/** A calendar event. */
data class CalendarEvent(
    val id: String,
    val calendarId: String = "openmuse",
    val title: String = "",
    val start: String = "",
    val end: String = "",
    val allDay: Boolean = false,
    val timeZone: String = "",
    val location: String = "",
    val description: String = "",
    val updatedAt: String = "",
    val deleted: Boolean = false,
)
