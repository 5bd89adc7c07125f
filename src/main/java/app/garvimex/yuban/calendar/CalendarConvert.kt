package app.garvimex.yuban.calendar

import java.time.ZoneId

/**
 * Converts a [CalendarEvent] into a [LocalCalendarEvent] with epoch millis.
 *
 * Timezone rules:
 *  - `event.timeZone` resolvable → that zone is the event zone.
 *  - no/unparseable `event.timeZone` → the device zone.
 *  - all-day events are computed by [CalendarTime] in the event zone.
 */
object CalendarConvert {

    fun toLocal(
        event: CalendarEvent,
        systemId: Long,
    ): LocalCalendarEvent {
        // A zone counts only if ZoneId.of accepts it. Any blank or rejected string falls back to
        // the device zone.
        val zoneId = event.timeZone.takeIf { it.isNotBlank() && runCatching { ZoneId.of(it) }.isSuccess }
            ?: ZoneId.systemDefault().id
        val zone = ZoneId.of(zoneId)

        val startMillis: Long
        val endMillis: Long
        if (event.allDay) {
            startMillis = CalendarTime.allDayStartMillis(event.start, zone)
            // A blank end reuses the start, which makes a one-day event.
            endMillis = CalendarTime.allDayEndMillis(event.start, event.end.ifBlank { event.start }, zone)
        } else {
            // An unparseable start becomes the current time, not an error.
            val start = CalendarTime.parse(event.start)?.toEpochMilli() ?: System.currentTimeMillis()
            // An end at or before the start, or an unparseable end, becomes a 1-hour event.
            val end = CalendarTime.parse(event.end)?.toEpochMilli()
                ?.takeIf { it > start }
                ?: (start + 60 * 60 * 1000L) // 1-hour default
            startMillis = start
            endMillis = end
        }

        return LocalCalendarEvent(
            systemId = systemId,
            title = event.title,
            startMillis = startMillis,
            endMillis = endMillis,
            allDay = event.allDay,
            timeZone = zoneId,
            location = event.location,
            description = event.description,
        )
    }
}
