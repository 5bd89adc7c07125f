package app.garvimex.yuban.calendar

/** 系统日历访问接口。 */
interface SystemCalendar {
    /** listEvents：枚举系统日历中的事件。 */
    fun listEvents(): List<LocalCalendarEvent>

    /** insert：在指定日历新建事件，返回系统事件 id。 */
    fun insert(event: CalendarEvent, calendarId: Long): Long

    /** update：更新已有事件，返回是否成功。 */
    fun update(systemId: Long, event: CalendarEvent): Boolean

    /** delete：删除已有事件。 */
    fun delete(systemId: Long): Boolean

    /** ensureCalendar：返回同步目标日历 id。 */
    fun ensureCalendar(): Long

    /** writableCalendars：枚举可写的日历源；默认返回空列表。 */
    fun writableCalendars(): List<SystemCalendarInfo> = emptyList()
}
