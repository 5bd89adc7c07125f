/*
 * Keeps the device's system calendar and a remote calendar service in step through a local mapping
 * table. Each row links a remote event id to a system event id and stores a content fingerprint
 * and an update timestamp. A sync first makes sure the target calendar exists. It then pushes
 * local creations, edits and deletions, and after that pulls remote changes made since
 * state.lastPullAt and applies them to the system calendar. The first failing step ends the run
 * and records its message and time in state, so a successful pull is the only path that advances
 * lastPullAt.
 */
package app.garvimex.yuban.calendar

import android.content.Context
import app.garvimex.yuban.YuBanSecureStore
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The now clock is read again at each use rather than once per run, so timestamps written within
 * one sync can differ slightly.
 */
class YuBanCalendarSync(
    private val dao: CalendarMapDao,
    private val calendar: SystemCalendar,
    private val remote: CalendarRemote,
    private val state: CalendarSyncState,
    private val now: () -> Instant = { Instant.now() },
) {
    // Runs on the IO dispatcher. Any exception other than cancellation, including calendar access
    // errors, becomes a non-retryable failure outcome and is recorded in state; cancellation is rethrown.
    suspend fun syncNow(): CalendarSyncOutcome = withContext(Dispatchers.IO) {
        try {
            runSync()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val message = when (error) {
                is CalendarAccessException -> error.message ?: "日历不可用"
                else -> "同步失败：${error.message ?: error.javaClass.simpleName}"
            }
            // Only thrown exceptions reach this point. Remote failures come back as outcomes and
            // keep their own retryable flag from remoteFailure.
            fail(message = message, retryable = false)
        }
    }

    private suspend fun runSync(): CalendarSyncOutcome {
        val calendarId = calendar.ensureCalendar()
        // This snapshot feeds the push step only. The pull step reads rows one at a time through
        // dao.get, so it sees the rows the push step has just written.
        val mappings = dao.all().map { it.toRow() }
        val push = pushLocalChanges(calendarId, mappings)
        // A failed push returns before any pull, so lastPullAt is unchanged and the next sync
        // pulls from the same point.
        push.failure?.let { return it }
        val pull = pullRemoteChanges(calendarId)
        pull.failure?.let { return it }
        // Example: 3 pushed, 2 added, 1 updated and 1 removed gives counts of 3, 3 and 1 in the
        // summary.
        val message = "同步完成：推送 ${push.pushed} 条，拉取 ${pull.added + pull.updated} 条，删除 ${pull.removed} 条"
        state.lastSyncAt = now().toEpochMilli()
        state.lastResult = message
        return CalendarSyncOutcome(ok = true, message = message)
    }

    private suspend fun pushLocalChanges(calendarId: Long, mappings: List<CalendarMapRow>): PushResult {
        val systemEvents = calendar.listEvents()
        val bySystemId = systemEvents.associateBy { it.systemId }
        // Tombstones and unlinked rows (systemEventId 0) are left out. If two live rows share a
        // system id, associateBy keeps the last one.
        val linked = mappings
            .filter { !it.deleted && it.systemEventId > 0 }
            .associateBy { it.systemEventId }
        val nowText = CalendarTime.format(now())
        val upserts = mutableListOf<Pair<CalendarEvent, LocalCalendarEvent>>()
        val deletes = mutableListOf<CalendarMapRow>()

        // A system event with no live mapping is new and needs a remote id. A mapped event whose
        // fingerprint differs from the stored one was edited locally. Unchanged events are
        // skipped.
        for (event in systemEvents) {
            val mapping = linked[event.systemId]
            if (mapping == null) {
                upserts += CalendarEvent(
                    id = newLocalEventId(event.systemId),
                    title = event.title,
                    start = CalendarTime.format(Instant.ofEpochMilli(event.startMillis)),
                    end = CalendarTime.format(Instant.ofEpochMilli(event.endMillis)),
                    allDay = event.allDay,
                    timeZone = event.timeZone,
                    location = event.location,
                    description = event.description,
                    updatedAt = nowText,
                    deleted = false,
                ) to event
            } else if (mapping.fingerprint != event.fingerprint()) {
                // Reusing the mapped remote id makes the remote update the existing record instead
                // of creating a second one.
                upserts += event.toDto(mapping.openmuseId, "openmuse", nowText) to event
            }
        }
        // Linked events no longer present in the system calendar were deleted locally.
        for (mapping in linked.values) {
            // Example: live mappings for system ids 5 and 9, with only 5 still in the calendar,
            // sends 9 to deletes.
            if (mapping.systemEventId !in bySystemId) deletes += mapping
        }

        // With nothing to send, no remote call is made.
        if (upserts.isEmpty() && deletes.isEmpty()) return PushResult(pushed = 0)

        if (upserts.isNotEmpty()) {
            // All upserts go in one batch. On failure no mapping rows are written, so the same
            // events are detected as changed again on the next sync.
            when (val result = remote.push(upserts.map { it.first })) {
                is CalendarRemoteResult.Ok -> Unit
                is CalendarRemoteResult.Failed -> return PushResult(failure = result.remoteFailure("推送失败"))
            }
            // Rows are written only after the remote accepts the batch. The stored fingerprint
            // becomes the baseline for the next edit check.
            for ((remoteEvent, localEvent) in upserts) {
                dao.upsert(
                    CalendarMapRow(
                        openmuseId = remoteEvent.id,
                        systemEventId = localEvent.systemId,
                        updatedAt = remoteEvent.updatedAt,
                        deleted = false,
                        fingerprint = localEvent.fingerprint(),
                        lastSyncedAt = now().toEpochMilli(),
                    ).toEntity(),
                )
            }
        }

        if (deletes.isNotEmpty()) {
            // Each tombstone carries the mapping's remote id with deleted set to true. Title,
            // start and end hold placeholder values.
            val payload = deletes.map { mapping ->
                CalendarEvent(
                    id = mapping.openmuseId,
                    title = "已删除",
                    start = nowText,
                    end = nowText,
                    updatedAt = nowText,
                    deleted = true,
                    timeZone = ZoneId.systemDefault().id,
                )
            }
            // If this push fails after the upsert push succeeded, the upsert rows already written
            // stay, and the run still reports failure.
            when (val result = remote.push(payload)) {
                is CalendarRemoteResult.Ok -> Unit
                is CalendarRemoteResult.Failed -> return PushResult(failure = result.remoteFailure("删除同步失败"))
            }
            // The row is kept as a tombstone with systemEventId 0. Its updatedAt is the deletion
            // time that the pull step compares against before reviving the event.
            for (mapping in deletes) {
                dao.upsert(
                    mapping.copy(
                        systemEventId = 0,
                        updatedAt = nowText,
                        deleted = true,
                        fingerprint = "",
                        lastSyncedAt = now().toEpochMilli(),
                    ).toEntity(),
                )
            }
        }

        return PushResult(pushed = upserts.size + deletes.size)
    }

    private suspend fun pullRemoteChanges(calendarId: Long): PullResult {
        when (val result = remote.pull(state.lastPullAt)) {
            is CalendarRemoteResult.Ok -> {
                val pull = result.value
                var added = 0
                var updated = 0
                var removed = 0
                val nowMillis = now().toEpochMilli()

                for (remoteEvent in pull.events) {
                    // Reads the row fresh for each event so that changes from the push step and
                    // from earlier events in this loop are visible.
                    val mapping = dao.get(remoteEvent.id)?.toRow()
                    // A missing or unparseable remote timestamp counts as now, so such an event
                    // wins the comparisons below.
                    val remoteUpdated = CalendarTime.parse(remoteEvent.updatedAt) ?: now()
                    if (remoteEvent.deleted) {
                        // The system event is deleted, and counted, only when the row links a live
                        // event. A tombstone row is written in every case, even for ids never seen
                        // before.
                        if (mapping != null && !mapping.deleted && mapping.systemEventId > 0) {
                            calendar.delete(mapping.systemEventId)
                            removed += 1
                        }
                        dao.upsert(
                            CalendarMapRow(
                                openmuseId = remoteEvent.id,
                                systemEventId = 0,
                                updatedAt = remoteEvent.updatedAt,
                                deleted = true,
                                fingerprint = "",
                                lastSyncedAt = nowMillis,
                            ).toEntity(),
                        )
                        continue
                    }

                    // Converted with system id 0 only to compute the fingerprint stored in the
                    // row.
                    val local = CalendarConvert.toLocal(remoteEvent, 0L)
                    if (mapping == null) {
                        val systemId = calendar.insert(remoteEvent, calendarId)
                        dao.upsert(
                            CalendarMapRow(
                                openmuseId = remoteEvent.id,
                                systemEventId = systemId,
                                updatedAt = remoteEvent.updatedAt,
                                deleted = false,
                                fingerprint = local.fingerprint(),
                                lastSyncedAt = nowMillis,
                            ).toEntity(),
                        )
                        added += 1
                        continue
                    }

                    // A local deletion is only undone by a strictly newer remote change.
                    if (mapping.deleted) {
                        // Example: a local deletion at 10:00 with a remote update at 10:05
                        // reinserts the event, while an equal 10:00 stays deleted. An unparseable
                        // local time becomes EPOCH, so any parsed remote time revives the event.
                        val localDeleted = CalendarTime.parse(mapping.updatedAt) ?: Instant.EPOCH
                        if (remoteUpdated.isAfter(localDeleted)) {
                            val systemId = calendar.insert(remoteEvent, calendarId)
                            dao.upsert(
                                mapping.copy(
                                    systemEventId = systemId,
                                    updatedAt = remoteEvent.updatedAt,
                                    deleted = false,
                                    fingerprint = local.fingerprint(),
                                    lastSyncedAt = nowMillis,
                                ).toEntity(),
                            )
                            added += 1
                        }
                        continue
                    }

                    val localUpdated = CalendarTime.parse(mapping.updatedAt) ?: Instant.EPOCH
                    // Strictly older remote changes lose. Equal timestamps fall through and are
                    // applied.
                    if (remoteUpdated.isBefore(localUpdated)) continue
                    // Same content and still linked: only the timestamps are refreshed. There is
                    // no calendar write and the event is not counted.
                    if (mapping.systemEventId > 0 && mapping.fingerprint == local.fingerprint()) {
                        dao.upsert(
                            mapping.copy(
                                updatedAt = remoteEvent.updatedAt,
                                lastSyncedAt = nowMillis,
                            ).toEntity(),
                        )
                        continue
                    }
                    // Updates the event in place when it is linked and update reports success.
                    // Otherwise a new system event is inserted and the row is remapped to it.
                    val systemId = if (
                        mapping.systemEventId > 0 &&
                        calendar.update(mapping.systemEventId, remoteEvent)
                    ) {
                        mapping.systemEventId
                    } else {
                        calendar.insert(remoteEvent, calendarId)
                    }
                    dao.upsert(
                        mapping.copy(
                            systemEventId = systemId,
                            updatedAt = remoteEvent.updatedAt,
                            fingerprint = local.fingerprint(),
                            lastSyncedAt = nowMillis,
                        ).toEntity(),
                    )
                    updated += 1
                }

                // Prefers the server's time and falls back to the device clock. An exception
                // thrown inside the loop skips this line, so the same window is pulled again next
                // time.
                state.lastPullAt = pull.serverTime ?: CalendarTime.format(now())
                return PullResult(added = added, updated = updated, removed = removed)
            }
            is CalendarRemoteResult.Failed -> return PullResult(failure = result.remoteFailure("拉取失败"))
        }
    }

    private fun CalendarRemoteResult.Failed.remoteFailure(prefix: String): CalendarSyncOutcome {
        // Only Network and Http failures are marked retryable. Every other kind is final.
        val retryable = kind == CalendarFailure.Network || kind == CalendarFailure.Http
        state.lastSyncAt = now().toEpochMilli()
        state.lastResult = "$prefix：$message"
        return CalendarSyncOutcome(ok = false, message = "$prefix：$message", retryable = retryable)
    }

    private fun fail(message: String, retryable: Boolean): CalendarSyncOutcome {
        state.lastSyncAt = now().toEpochMilli()
        state.lastResult = message
        return CalendarSyncOutcome(ok = false, message = message, retryable = retryable)
    }

    // A non-null failure means the step stopped early, and pushed keeps its default of 0.
    private data class PushResult(
        val pushed: Int = 0,
        val failure: CalendarSyncOutcome? = null,
    )

    private data class PullResult(
        val added: Int = 0,
        val updated: Int = 0,
        val removed: Int = 0,
        val failure: CalendarSyncOutcome? = null,
    )

    companion object {
        /**
         * Builds the production collaborators from a Context, using the default clock.
         */
        fun android(context: Context): YuBanCalendarSync = YuBanCalendarSync(
            dao = YuBanCalendarDatabase.open(context).map(),
            calendar = AndroidSystemCalendar(context),
            remote = HttpCalendarRemote(YuBanSecureStore(context)),
            state = PrefsCalendarSyncState(context),
        )
    }
}
