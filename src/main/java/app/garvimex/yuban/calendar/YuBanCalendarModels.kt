package app.garvimex.yuban.calendar

import java.time.Instant
import java.util.UUID

/** 把本地事件转成 CalendarEvent。 */
fun LocalCalendarEvent.toDto(id: String, calendarId: String, updatedAt: String): CalendarEvent =
    CalendarEvent(
        id = id,
        calendarId = calendarId,
        title = title,
        start = CalendarTime.format(Instant.ofEpochMilli(startMillis)),
        end = CalendarTime.format(Instant.ofEpochMilli(endMillis)),
        allDay = allDay,
        timeZone = timeZone,
        location = location,
        description = description,
        updatedAt = updatedAt,
        deleted = false,
    )

/** 指纹：事件承载字段的稳定串，用于判定本地是否变更。 */
fun LocalCalendarEvent.fingerprint(): String =
    listOf(title, startMillis.toString(), endMillis.toString(), allDay.toString(),
        timeZone, location, description).joinToString("\u001F")

/** 生成本地新事件的 id（`yb-` 前缀 + 系统事件 id + 随机 UUID）。 */
fun newLocalEventId(systemId: Long): String = "yb-$systemId-${UUID.randomUUID()}"
