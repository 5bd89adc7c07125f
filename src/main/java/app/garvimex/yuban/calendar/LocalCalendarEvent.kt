package app.garvimex.yuban.calendar

/** 设备本地日历中的一条事件。 */
data class LocalCalendarEvent(
    val systemId: Long,
    val title: String,
    val startMillis: Long,
    val endMillis: Long,
    val allDay: Boolean,
    val timeZone: String,
    val location: String,
    val description: String,
)
