/*
 * Copies the six mapping fields one to one between CalendarMapEntity and CalendarMapRow, so a
 * round trip through toRow and toEntity gives back the same values.
 */
package app.garvimex.yuban.calendar

/** Entity ↔ Row 转换。 */
fun CalendarMapEntity.toRow(): CalendarMapRow = CalendarMapRow(
    openmuseId = openmuseId,
    systemEventId = systemEventId,
    updatedAt = updatedAt,
    deleted = deleted,
    fingerprint = fingerprint,
    lastSyncedAt = lastSyncedAt,
)

fun CalendarMapRow.toEntity(): CalendarMapEntity = CalendarMapEntity(
    openmuseId = openmuseId,
    systemEventId = systemEventId,
    updatedAt = updatedAt,
    deleted = deleted,
    fingerprint = fingerprint,
    lastSyncedAt = lastSyncedAt,
)
