/*
 * Adapts a Room DAO into the memory repository's reactive views and its fire-and-forget edits.
 * Read paths combine DAO flows of events or items with repeat counts and done-hint transcript
 * lines, then map entities to models on the IO dispatcher. Day and month views turn local dates
 * into half-open epoch-millisecond ranges in the system zone. Writes launch on the injected scope
 * and return at once, so callers see their effect only through the observed flows. Event edits and
 * restores then call eventChanged.
 */
package app.garvimex.digest

import app.garvimex.data.MemoryDao
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.transcribe.VoiceInputMetadata
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray

/**
 * Room-backed [MemoryRepository]: it observes the digest progress, exposes the
 * event/item views grouped by the local day, lists to-dos, runs the editor
 * mutations, and triggers an immediate digest run.
 */
class RoomMemoryRepository(
    private val dao: MemoryDao,
    private val runner: DigestRunner,
    private val runNowAction: () -> Unit,
    private val scope: CoroutineScope,
    private val reminderSettings: AndroidAppointmentSettings? = null,
    private val eventChanged: () -> Unit = {},
) : MemoryRepository {

    // Combine emits only after all four sources have emitted once. Until then, collectors see the
    // initial DigestState(0, false, null, null, 0L). Eager sharing keeps the upstream collected
    // for the life of the scope, even with no subscribers.
    override val state: StateFlow<DigestState> = combine(
        dao.observeUndigestedCount(),
        runner.running,
        runner.last,
        dao.observeUsage(),
        DigestStateBuilder()::invoke,
    ).stateIn(scope, SharingStarted.Eagerly, DigestState(0, false, null, null, 0L))

    // Without reminder settings this is a fresh flow holding the default value, and
    // setAppointmentReminders then does nothing, so the value never changes.
    override val appointmentReminders: StateFlow<AppointmentReminders> =
        reminderSettings?.state ?: MutableStateFlow(AppointmentReminders())

    override fun events(date: LocalDate): Flow<List<MemoryEvent>> {
        val zone = ZoneId.systemDefault()
        // The bounds are computed once per call from the current system zone, so an open flow
        // keeps its old range if the zone later changes.
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        // End bound from the next day's start, so 23h/25h DST days are covered.
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // A new emission from any of the four flows rebuilds the whole list. An event with no
        // items gets an empty list through orEmpty.
        return combine(
            dao.events(start, end),
            dao.itemsBetween(start, end),
            dao.repeatCounts(),
            dao.doneHintLines(),
        ) { events, items, repeats, lines ->
            val itemsByEvent = items.groupBy { it.eventId }
            // Keyed by item id. With duplicate ids, associate keeps the last pair, and items
            // absent here default to one repeat in the item mapper.
            val counts = repeats.associate { it.id to it.repeats }
            // Done-hint lines are keyed by transcript line id, which is what an item's
            // doneHintLineId refers to.
            val hintLines = lines.associateBy { it.id }
            events.map { event ->
                event.toModel(itemsByEvent[event.id].orEmpty(), counts, hintLines)
            }
        }.flowOn(Dispatchers.IO)
    }

    // Same mapping as the day view, but over the important events and their items.
    override fun importantEvents(): Flow<List<MemoryEvent>> =
        combine(
            dao.importantEvents(),
            dao.importantItems(),
            dao.repeatCounts(),
            dao.doneHintLines(),
        ) { events, items, repeats, lines ->
            val itemsByEvent = items.groupBy { it.eventId }
            val counts = repeats.associate { it.id to it.repeats }
            val hintLines = lines.associateBy { it.id }
            events.map { event ->
                event.toModel(itemsByEvent[event.id].orEmpty(), counts, hintLines)
            }
        }.flowOn(Dispatchers.IO)

    // Same mapping again, over the starred events and their items.
    override fun starredEvents(): Flow<List<MemoryEvent>> =
        combine(
            dao.starredEvents(),
            dao.starredItems(),
            dao.repeatCounts(),
            dao.doneHintLines(),
        ) { events, items, repeats, lines ->
            val itemsByEvent = items.groupBy { it.eventId }
            val counts = repeats.associate { it.id to it.repeats }
            val hintLines = lines.associateBy { it.id }
            events.map { event ->
                event.toModel(itemsByEvent[event.id].orEmpty(), counts, hintLines)
            }
        }.flowOn(Dispatchers.IO)

    // A missing or deleted event gives null. Otherwise the lookup takes the first emission of that
    // day's flow, so an event the day query leaves out also yields null.
    override suspend fun eventById(eventId: Long): MemoryEvent? =
        dao.event(eventId)?.takeUnless { it.deleted }?.let { event ->
            val date = Instant.ofEpochMilli(event.startAt)
                .atZone(ZoneId.systemDefault()).toLocalDate()
            // Looked up through the day's list so it is mapped like the day view.
            events(date).first().find { it.id == eventId }
        }

    override fun editEvent(eventId: Long, title: String, summary: String, points: List<String>) {
        // The points are serialized before launching, so later changes to the caller's list cannot
        // alter what is stored.
        val pointsJson = JSONArray(points.toList()).toString()
        // eventChanged runs only after the DAO edit returns, in the same coroutine. If the edit
        // throws, it is skipped.
        scope.launch {
            dao.editEvent(eventId, title, summary, pointsJson, System.currentTimeMillis())
            eventChanged()
        }
    }

    override fun restoreEvent(eventId: Long) {
        scope.launch {
            dao.restoreEvent(eventId)
            eventChanged()
        }
    }

    override fun setStarred(eventId: Long, starred: Boolean) {
        scope.launch { dao.setStarred(eventId, starred) }
    }

    // Marking important goes through setStarred, so it issues the same DAO call as starring.
    override fun setImportant(eventId: Long, important: Boolean) = setStarred(eventId, important)

    override fun deleteEvent(eventId: Long) {
        scope.launch { dao.deleteEvent(eventId) }
    }

    override fun pendingItems(): Flow<List<MemoryItem>> =
        dao.pendingItems().toModels()

    // A null statuses set means no status filter, while an empty set filters out every item.
    // Filtering happens after mapping, so an unreadable stored status counts as Pending.
    override fun items(
        categories: Set<String>,
        statuses: Set<ItemStatus>?,
    ): Flow<List<MemoryItem>> =
        dao.itemsByCategory(categories.toList())
            .toModels()
            .map { list -> list.filter { statuses == null || it.status in statuses } }
            .flowOn(Dispatchers.IO)

    override fun inProgress(): Flow<List<MemoryItem>> =
        dao.inProgress().toModels()

    override fun ongoing(): Flow<List<MemoryItem>> =
        dao.ongoing().toModels()

    // The threshold is the first instant of the given local day, passed to the DAO as epoch
    // millis.
    override fun doneItems(from: LocalDate): Flow<List<MemoryItem>> =
        dao.doneItems(from.atStartOfDay(ZoneId.systemDefault())
            .toInstant().toEpochMilli()).toModels()

    override fun appointments(): Flow<List<MemoryItem>> =
        dao.appointments().toModels()

    override fun dayItems(date: LocalDate): Flow<DayItems> {
        val zone = ZoneId.systemDefault()
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Open to-dos due that day (appointments always) are "due"; the others created that day
        // are "mentioned". Items of the note categories go to notes.
        val todo = setOf("待办", ItemCategory.Appointment, "备忘")
        return dao.dayItems(start, end).toModels().map { list ->
            val open = list.filter {
                // Open means Pending or Accepted. Done and other statuses never reach due or
                // mentioned.
                it.category in todo && (it.status == ItemStatus.Pending || it.status == ItemStatus.Accepted)
            }
            // dueAt must fall in [start, end), and a null dueAt never does. Appointments count as
            // due whatever their date.
            val due = open.filter { it.dueAt in start..<end || it.category == ItemCategory.Appointment }
            // Mentioned is the open items that are not due and were created that day. Done uses
            // doneAt, with null read as 0 so it falls outside any later day. Notes take every
            // status. An open to-do created and due on other days lands in no bucket.
            DayItems(
                mentioned = (open - due.toSet()).filter { it.at in start..<end },
                due = due,
                done = list.filter { it.status == ItemStatus.Done && (it.doneAt ?: 0L) in start..<end },
                notes = list.filter { it.category !in todo && it.at in start..<end },
            )
        }.flowOn(Dispatchers.IO)
    }

    override fun activeDays(month: YearMonth): Flow<Set<LocalDate>> {
        val zone = ZoneId.systemDefault()
        val start = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The range runs from the first day of the month to the first day of the next month, end
        // exclusive. The two time lists become local dates, and the set union merges days that
        // have both an event and an item.
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Local days that carry an event or an item in the month.
        return combine(
            dao.activeEventTimes(start, end),
            dao.activeItemTimes(start, end),
        ) { events, items ->
            events.mapTo(mutableSetOf()) { millis ->
                Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
            } + items.mapTo(mutableSetOf()) { instant ->
                Instant.ofEpochMilli(instant).atZone(zone).toLocalDate()
            }
        }.flowOn(Dispatchers.IO)
    }

    // Each row is converted like sourceLines, including parsing the stored voice-input JSON into
    // metadata.
    override fun eventLines(eventId: Long): Flow<List<TranscriptLine>> =
        dao.eventLines(eventId).map { lines -> lines.map { it.toTranscriptLine() } }
            .flowOn(Dispatchers.IO)

    // A one-shot read that suspends on the IO dispatcher and returns the lines the DAO links to
    // the segment of lineId.
    override suspend fun sourceLines(lineId: Long): List<TranscriptLine> =
        withContext(Dispatchers.IO) {
            dao.segmentLinesOf(lineId).map { it.toTranscriptLine() }
        }

    private fun TranscriptLineEntity.toTranscriptLine(): TranscriptLine = TranscriptLine(
        id,
        startAt,
        endAt,
        text,
        speakerTag,
        speakerName,
        speakerScore,
        segmentId,
        VoiceInputMetadata.read(voiceInputJson),
    )

    override fun reorder(ids: List<Long>) {
        val snapshot = ids.toList() // defensive copy taken before launching
        scope.launch { dao.reorder(snapshot) }
    }

    override fun setItemStatus(id: Long, status: ItemStatus) {
        // The status is stored as the enum name. The item mapper reads it back with valueOf and
        // falls back to Pending.
        scope.launch { dao.setItemStatus(id, status.name) }
    }

    override fun updateItem(id: Long, content: String, dueAt: Long?, hasTime: Boolean, who: String?) {
        scope.launch { dao.updateItem(id, content, dueAt, hasTime, who) }
    }

    override fun setStrongReminder(id: Long, on: Boolean) {
        scope.launch { dao.setStrongReminder(id, on) }
    }

    override fun setAppointmentReminders(value: AppointmentReminders) {
        // A safe call, so this is a no-op when no reminder settings were given.
        reminderSettings?.set(value)
    }

    override fun setItemsStatus(ids: List<Long>, status: ItemStatus) {
        val batch = ids.toList() // defensive copy, matching reorder
        scope.launch { dao.setItemsStatus(batch, status.name) }
    }

    override fun deleteItem(id: Long) {
        scope.launch { dao.deleteItem(id) }
    }

    override fun mergedItems(itemId: Long): Flow<List<MemoryItem>> =
        dao.mergedItems(itemId).toModels()

    override fun unmerge(itemId: Long) {
        scope.launch { dao.unmerge(itemId) }
    }

    override fun dismissDoneHint(id: Long) {
        scope.launch { dao.dismissDoneHint(id) }
    }

    // Calls the injected action directly; the runner is only observed, through state.
    override fun runNow() = runNowAction()

    // Shared by every item list. Each call subscribes to the repeat-count and done-hint flows
    // again and remaps all items whenever either one emits.
    private fun Flow<List<MemoryItemEntity>>.toModels(): Flow<List<MemoryItem>> =
        combine(this, dao.repeatCounts(), dao.doneHintLines()) { items, counts, lines ->
            val repeats = counts.associate { it.id to it.repeats }
            val hintLines = lines.associateBy { it.id }
            items.map { it.toModel(repeats[it.id] ?: 1, hintLines) }
        }.flowOn(Dispatchers.IO)

    // Event items use the same repeat and hint maps as standalone items. EventOriginal is built
    // only when the original title, summary and points are all non-null; otherwise it is null.
    private fun MemoryEventEntity.toModel(
        items: List<MemoryItemEntity>,
        repeats: Map<Long, Int>,
        lines: Map<Long, TranscriptLineEntity>,
    ): MemoryEvent = MemoryEvent(
        id,
        startAt,
        endAt,
        scene,
        title,
        summary,
        pointsJson.asStringList(),
        peopleJson.asStringList(),
        place,
        emotion,
        intensity,
        important,
        items.map { it.toModel(repeats[it.id] ?: 1, lines) },
        starred,
        starredAt,
        editedAt,
        if (originalTitle != null && originalSummary != null &&
            originalPointsJson != null
        ) {
            EventOriginal(originalTitle, originalSummary, originalPointsJson.asStringList())
        } else {
            null
        },
        sourceKind,
        sourcePath,
    )

    private fun MemoryItemEntity.toModel(
        repeats: Int = 1,
        lines: Map<Long, TranscriptLineEntity>,
    ): MemoryItem {
        // A hint exists only when doneHintLineId is set and that line appears in the done-hint
        // lines. Its time falls back to the line's startAt when doneHintAt is null.
        val hint = doneHintLineId?.let { lines[it] }?.let { line ->
            DoneHint(line.id, line.text, doneHintAt ?: line.startAt)
        }
        // Origin is matched to an ItemOrigin name ignoring case, so "digest" maps to Digest. An
        // unknown or null origin also becomes Digest.
        return MemoryItem(
            id,
            eventId,
            category,
            kind,
            content,
            dueText,
            dueAt,
            who,
            runCatching { ItemStatus.valueOf(status) }.getOrDefault(ItemStatus.Pending),
            lineId,
            createdAt,
            doneAt,
            statusChangedAt,
            sortOrder,
            repeats,
            mergedInto,
            editedAt,
            hint,
            ItemOrigin.entries.find { it.name.equals(origin, true) }
                ?: ItemOrigin.Digest,
            sourceText,
            strongReminder,
        )
    }

    // Any failure, whether parsing the array or reading an element, drops the whole list rather
    // than keeping the elements read so far.
    private fun String.asStringList(): List<String> = try {
        val array = JSONArray(this)
        (0 until array.length()).map { array.getString(it) }
    } catch (e: Throwable) {
        // Unreadable JSON yields an empty list rather than failing the query.
        emptyList()
    }
}
